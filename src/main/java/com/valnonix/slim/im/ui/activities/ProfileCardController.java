/*
 * Opens a dialog card for a user or group profile: showCard picks the card type from the profile's
 * class, and the card builds its view holder and closes on a click. The singleton keeps only a
 * weak reference to the context given by the latest getInstance call, and each card is built on
 * that context.
 */
package com.valnonix.slim.im.ui.activities;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.ui.dialogs.ModelDialog;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.im.views.recyclerview.card.CardViewHolders;
import com.valnonix.slim.im.views.recyclerview.card.GroupCardViewHolder;
import com.valnonix.slim.im.views.recyclerview.card.UserCardViewHolder;
import com.google.common.base.Preconditions;

/**
 * Card controller.
 */
public class ProfileCardController {

    private static ProfileCardController sInstance;

    public static ProfileCardController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileCardController();
        }
        // Replaced on every call, so cards open on the most recently given context without the
        // singleton keeping it alive.
        sInstance.contextRef = new WeakReference<>(context);
        return sInstance;
    }

    private Context context;

    private WeakReference<Context> contextRef;

    private ProfileCardController() {
    }

    public void showCard(ConversationProfile profile) {
        // A null profile throws NullPointerException; any profile type other than the two handled
        // below throws IllegalArgumentException.
        Preconditions.checkNotNull(profile);
        if (profile instanceof UserProfile) {
            showCardForUser((UserProfile) profile);
        } else if (profile instanceof GroupProfile) {
            showCardForGroup((GroupProfile) profile);
        } else {
            throw new IllegalArgumentException("unsupported chat profile!");
        }
    }

    private void showCardForUser(UserProfile user) {
        // A new dialog is created for each call, bound to the user and shown at once.
        new UserProfileCard(contextRef.get()).bindModel(user).show();
    }

    private void showCardForGroup(GroupProfile group) {
        new GroupProfileCard(contextRef.get()).bindModel(group).show();
    }

    abstract static class ProfileCard<M> extends ModelDialog<M> {
        public ProfileCard(Context context) {
            // Cards default to the profile-card dialog theme.
            this(context, R.style.AppTheme_Dialog_ProfileCard);
        }

        public ProfileCard(Context context, int theme) {
            super(context, theme);
        }
    }

    static class UserProfileCard extends ProfileCard<UserProfile> implements UserCardViewHolder.OnViewClickListener {

        public UserProfileCard(Context context) {
            super(context);
        }

        @Override
        public ModelViewHolder<UserProfile> createViewHolder(Context context) {
            UserCardViewHolder viewHolder = CardViewHolders.createUserCardHolder(context);
            // Registering the card as click listener lets any click reported by the holder dismiss
            // the dialog.
            viewHolder.setOnViewClickListener(this);
            return viewHolder;
        }

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    static class GroupProfileCard extends ProfileCard<GroupProfile> implements UserCardViewHolder.OnViewClickListener {

        public GroupProfileCard(Context context) {
            super(context);
        }

        @Override
        public ModelViewHolder<GroupProfile> createViewHolder(Context context) {
            GroupCardViewHolder viewHolder = CardViewHolders.createGroupCardHolder(context);
            // As with the user card, clicks reported by the group holder close the dialog.
            viewHolder.setOnViewClickListener(this);
            return viewHolder;
        }

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }
}
