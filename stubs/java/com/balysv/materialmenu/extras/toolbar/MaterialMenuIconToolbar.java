// Stand-in for com.balysv.materialmenu.extras.toolbar.MaterialMenuIconToolbar (material-menu-toolbar,
// not served by any registry): puts a MaterialMenuDrawable on an Activity's Toolbar as its
// navigation icon and keeps the icon state across instance state saves.
package com.balysv.materialmenu.extras.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;

public abstract class MaterialMenuIconToolbar {
    private static final String KEY_ICON_STATE = "material_menu_icon_state";

    private final MaterialMenuDrawable drawable;

    /**
     * The toolbar with id {@link #getToolbarViewId()} must already be in the activity's layout.
     */
    public MaterialMenuIconToolbar(Activity activity, int color, MaterialMenuDrawable.Stroke stroke) {
        drawable = new MaterialMenuDrawable(activity, color, stroke);
        Toolbar toolbar = (Toolbar) activity.findViewById(getToolbarViewId());
        toolbar.setNavigationIcon(drawable);
    }

    public abstract int getToolbarViewId();

    public void setState(MaterialMenuDrawable.IconState state) {
        drawable.setIconState(state);
    }

    public void setTransformationOffset(MaterialMenuDrawable.AnimationState state, float offset) {
        drawable.setTransformationOffset(state, offset);
    }

    /**
     * Restores the state saved by {@link #onSaveInstanceState(Bundle)}; a null bundle keeps the
     * current state.
     */
    public void syncState(Bundle savedState) {
        if (savedState != null && savedState.containsKey(KEY_ICON_STATE)) {
            setState(MaterialMenuDrawable.IconState.valueOf(savedState.getString(KEY_ICON_STATE)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_ICON_STATE, drawable.getIconState().name());
    }
}
