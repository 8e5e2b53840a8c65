/*
 * Provides a settings row that inflates either a layout chosen through XML attributes or a default
 * one, adds a selectable overlay, and fills a title, optional subtitle, icon and menu indicator
 * from the styled attributes. The divider and shadow behave as a pair: hiding the divider shows
 * the shadow unless shadows are also turned off. Public setters change text, icon and divider or
 * shadow visibility after construction.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;

public class AppSettingItem extends RelativeLayout {
    private final TextView titleView;
    private final TextView subTitleView;
    private final ImageView iconView;
    private final ImageView subMenuIndicatorView;
    private final View divider;
    private final View shadow;

    public AppSettingItem(Context context) {
        this(context, null);
    }

    public AppSettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppSettingItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ControlPanelItem, defStyleAttr, 0);
        // A non-zero layout id from the attributes replaces the default row layout; both must
        // contain the ids looked up below.
        int layoutId = typedArray.getResourceId(8, 0);
        if (layoutId != 0) {
            inflater.inflate(layoutId, this, true);
        } else {
            inflater.inflate(R.layout.app_settings_item, this, true);
        }

        // Both layouts are inflated before any view lookup, so every field below is found in one
        // of them.
        inflater.inflate(R.layout.selectable_item, this, true);
        titleView = UiUtilities.getView(this, R.id.title);
        subTitleView = UiUtilities.getView(this, R.id.subTitle);
        iconView = UiUtilities.getView(this, R.id.icon);
        subMenuIndicatorView = UiUtilities.getView(this, R.id.sub_menu_indicator_iv);
        divider = UiUtilities.getView(this, R.id.divider);
        shadow = UiUtilities.getView(this, R.id.shadow);

        int titleTextId = typedArray.getResourceId(0, 0);
        if (titleTextId != 0) {
            titleView.setText(titleTextId);
        }

        // Divider, menu indicator and shadow flags all default to true when not set in XML.
        boolean showDivider = typedArray.getBoolean(4, true);
        if (!showDivider) {
            divider.setVisibility(View.GONE);
            shadow.setVisibility(View.VISIBLE);
        }

        boolean showMenuIndicator = typedArray.getBoolean(3, true);
        if (!showMenuIndicator) {
            subMenuIndicatorView.setVisibility(View.GONE);
        }

        boolean showShadow = typedArray.getBoolean(5, true);
        // The shadow is hidden only when both divider and shadow are turned off; with the divider
        // shown, the shadow keeps its layout visibility. Example: divider false and shadow true
        // leaves the shadow visible.
        if (!showDivider && !showShadow) {
            shadow.setVisibility(View.GONE);
        }

        int subTitleTextId = typedArray.getResourceId(1, 0);
        if (subTitleTextId != 0) {
            // The subtitle is made visible only when a subtitle resource is given.
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitleTextId);
        }

        Drawable iconDrawable = typedArray.getDrawable(2);
        // With no icon attribute, the drawable is null and the icon is cleared.
        iconView.setImageDrawable(iconDrawable);

        // Recycled last, after every attribute read, because the TypedArray must not be used once
        // returned.
        typedArray.recycle();
    }

    public void setTitle(@StringRes int textResId) {
        titleView.setText(textResId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Keeps divider and shadow mutually exclusive; showShadow can change the shadow independently
     * afterwards.
     */
    public void showDivider(boolean show) {
        if (!show) {
            divider.setVisibility(View.GONE);
            shadow.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.GONE);
        }
    }

    public void showShadow(boolean show) {
        shadow.setVisibility(show ? VISIBLE : GONE);
    }

    public void setIcon(@DrawableRes int iconResId) {
        iconView.setImageResource(iconResId);
    }

    public void setSubTitle(@StringRes int textResId) {
        // Setting any subtitle makes it visible; nothing here hides it again.
        subTitleView.setVisibility(View.VISIBLE);
        subTitleView.setText(textResId);
    }

    public String getSubTitle() {
        return subTitleView.getText().toString();
    }

    public void setSubTitle(CharSequence title) {
        subTitleView.setVisibility(View.VISIBLE);
        subTitleView.setText(title);
    }

    public ImageView getIconView() {
        return iconView;
    }
}
