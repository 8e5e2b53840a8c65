/*
 * Static factories that inflate profile-card layouts and wrap them in their holders. User cards
 * are inflated through a ContextThemeWrapper, so the chosen style applies to the inflated views.
 * The holder receives that same wrapper. Group cards use the caller's context and no parent.
 */
package com.valnonix.slim.im.views.recyclerview.card;

import android.content.Context;
import android.support.annotation.StyleRes;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;

public class CardViewHolders {

    public static UserCardViewHolder createUserCardHolder(Context context) {
        // With a null parent, the layout's root layout parameters are not applied.
        return createUserCardHolder(context, null);
    }

    public static UserCardViewHolder createUserCardHolder(Context context, ViewGroup parent) {
        return createUserCardHolder(context, parent, R.style.AppTheme_ProfileCard);
    }

    public static UserCardViewHolder createUserCardHolder(Context context, ViewGroup parent, @StyleRes int styleId) {
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, styleId);
        // Passing false means parent is never attached to; it only supplies layout parameters for
        // the root view.
        View cardView = LayoutInflater.from(themeWrapper).inflate(R.layout.profile_card_user, parent, false);
        return new UserCardViewHolder(themeWrapper, cardView);
    }

    public static GroupCardViewHolder createGroupCardHolder(Context context) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.profile_card_group, null);
        return new GroupCardViewHolder(cardView);
    }
}
