/*
 * Lets the user drag the first child to the right. Released past a third of the width, the child
 * slides off and the attached activity finishes; otherwise it animates back. onInterceptTouchEvent
 * records the down point and claims the gesture once a move is mostly horizontal, beyond the touch
 * slop, allowed by the touch mode and accepted by isDraggable. onTouchEvent then moves the content
 * with the finger. Both handlers share downX and downY, and finish can only end the activity after
 * attachTo has been called.
 */
package com.valnonix.slim.commonui.swipeback;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * A content pane that the user drags to the right to leave its activity. Touch modes are those of
 * {@link MenuDrawer}: 0 none, 1 bezel (drags that start at the left edge), 2 full screen.
 */
public class SwipeBack extends FrameLayout {
    /**
     * Converted with the display density. For example, at density 2 a bezel drag must start within
     * 48 px of the left edge.
     */
    private static final int BEZEL_SIZE_DP = 24;

    private int touchMode = MenuDrawer.TOUCH_MODE_NONE;
    /**
     * Duration in ms for sliding across the full width. finish scales it by the distance left, and
     * the spring back uses half of it.
     */
    private int maxAnimationDuration = 600;
    private MenuDrawer.OnInterceptMoveEventListener onInterceptMoveEventListener;
    private Activity activity;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Once this turns true, the intercept returns true and the rest of the gesture goes to
     * onTouchEvent. Up or cancel clears it.
     */
    private boolean dragging;

    public SwipeBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void attachTo(Activity activity) {
        this.activity = activity;
    }

    public void setTouchMode(int touchMode) {
        this.touchMode = touchMode;
    }

    public void setMaxAnimationDuration(int duration) {
        maxAnimationDuration = duration;
    }

    public void setOnInterceptMoveEventListener(MenuDrawer.OnInterceptMoveEventListener listener) {
        onInterceptMoveEventListener = listener;
    }

    /**
     * Slides the content out to the right, then finishes the attached activity.
     */
    public void finish() {
        View content = getContent();
        // With no content there is nothing to animate, so the activity is finished at once. With
        // no activity there is nothing to finish.
        if (content == null || activity == null) {
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        // Fraction of the width still to travel. For example, width 1000 and translation 400 give
        // 0.6, which is 360 ms at the default 600. Math.max guards against a zero width before
        // layout.
        float remaining = 1f - content.getTranslationX() / Math.max(1, getWidth());
        content.animate().translationX(getWidth()).setDuration((long) (maxAnimationDuration * remaining))
                .withEndAction(() -> {
                    activity.finish();
                    // The slide has already moved the content out, so the window transition is
                    // switched off.
                    activity.overridePendingTransition(0, 0);
                });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchMode == MenuDrawer.TOUCH_MODE_NONE || getContent() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                boolean fromBezel = downX <= BEZEL_SIZE_DP * getResources().getDisplayMetrics().density;
                // For example, with a slop of 16, a move with dx 30 and dy 10 qualifies. Moves
                // where dy is at least dx stay with the children, so vertical scrolling still
                // works.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)
                        && (touchMode == MenuDrawer.TOUCH_MODE_FULLSCREEN || fromBezel)
                        && isDraggable(this, (int) dx, (int) downX, (int) downY)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (touchMode == MenuDrawer.TOUCH_MODE_NONE || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Claiming the down event keeps the rest of the gesture here when no child took
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so the content never moves left of its resting place.
                content.setTranslationX(Math.max(0, ev.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Past a third of the width the drag leaves the activity; short of it the content springs back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && content.getTranslationX() > getWidth() / 3f) {
                    finish();
                } else {
                    content.animate().translationX(0).setDuration(maxAnimationDuration / 2);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Without a listener every view may be dragged; with one, some view under the touch must be draggable.
     */
    private boolean isDraggable(View view, int dx, int x, int y) {
        if (onInterceptMoveEventListener == null
                || onInterceptMoveEventListener.isViewDraggable(view, dx, x, y)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from last to first, so the one drawn on top is asked first.
            // Coordinates are shifted into each child's own space.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()
                        && isDraggable(child, dx, x - child.getLeft(), y - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }

    private View getContent() {
        // The content is the first child; any further children are neither moved nor checked.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }
}
