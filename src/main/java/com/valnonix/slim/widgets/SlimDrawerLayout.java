/*
 * Extends DrawerLayout so it never intercepts touches and, when state restoration finds a drawer
 * open, shifts its first child by a width read from attributes. openDrawer(View) remembers the
 * drawer so the restore step can pick the shift direction.
 */
package com.valnonix.slim.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public class SlimDrawerLayout extends DrawerLayout {
    private final float drawerViewWidth;
    private View drawerView;

    public SlimDrawerLayout(Context context) {
        this(context, null);
    }

    public SlimDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlimDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context
                .obtainStyledAttributes(attrs, com.valnonix.slim.R.styleable.SlimDrawerLayout, defStyle, 0);
        drawerViewWidth = a.getDimension(0, 0);
        a.recycle();
    }

    @Override
    public void openDrawer(View drawerView) {
        super.openDrawer(drawerView);
        this.drawerView = drawerView;
    }

    /**
     * Always false, so the layout never takes a gesture away from a child view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // A 280 px width moves the content to 280, or to -280 if the remembered drawer has the
        // navigation pane id; drawerView is not part of the saved state, so on a new instance it
        // is null and the shift stays positive.
        if (isDrawerVisible(Gravity.START) || isDrawerVisible(Gravity.END)) {
            View view = getChildAt(0);
            float value = drawerViewWidth;
            if (drawerView != null && drawerView.getId() == com.valnonix.slim.R.id.navigation_control_pane) {
                value = -1f * value;
            }
            view.setTranslationX(value);
        }
    }
}
