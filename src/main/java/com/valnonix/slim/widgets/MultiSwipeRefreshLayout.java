package com.valnonix.slim.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

/**
 * SwipyRefreshLayout whose scrolling content is not its direct child. A subclass or owner answers
 * through {@link CanChildScrollUpCallback} whether that content can still scroll up, so the pull
 * from the top only starts at its top.
 */
public class MultiSwipeRefreshLayout extends SwipyRefreshLayout {

    private CanChildScrollUpCallback canChildScrollUpCallback;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.canChildScrollUpCallback = canChildScrollUpCallback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (canChildScrollUpCallback != null) {
            return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }
}
