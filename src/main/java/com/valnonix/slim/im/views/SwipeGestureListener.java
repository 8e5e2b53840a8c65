/*
 * Turns flings into four-way swipe callbacks. onTouch feeds events to a GestureDetector, which
 * calls back into onDown, where the last down event is kept, and onFling, where the gesture is
 * classified by distance, drift off its axis and speed before a direction goes to the
 * SwipeCallback. The no-argument constructor creates no detector of its own.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.valnonix.slim.im.models.SwipeDirection;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * Thresholds in pixels: a swipe must travel more than 120 along its axis and drift less than
     * 250 off it, and its speed on that axis must reach 100 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    /**
     * Hold on to the last down event.
     */
    private MotionEvent lastOnDownEvent = null;

    /**
     * Listen to interesting callback.
     */
    private SwipeCallback swipeCallback;

    private GestureDetector gestureDetector;

    public SwipeGestureListener() {
    }

    public SwipeGestureListener(final Context context, GestureDetector gestureDetector) {
        super();

        // A supplied detector is used as given; with null, a new one is built that reports to this
        // listener.
        this.gestureDetector = gestureDetector == null ?
                new GestureDetector(context, this) :
                gestureDetector;
    }

    public SwipeGestureListener(final Context context) {
        this(context, null);
    }

    public void setCallback(SwipeCallback swipeCallback) {
        this.swipeCallback = swipeCallback;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Remember last event
        lastOnDownEvent = e;
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;

        // If no event recorded, use last down event.
        if (e1 == null) {
            // The detector can pass a null start event; the stored down event takes its place.
            e1 = lastOnDownEvent;
        }

        // Horizontal is tested first. Example: start (100,200), end (300,260), velocityX 500:
        // drift 60 < 250, speed ≥ 100, and 300−100 = 200 > 120, so LeftToRight. The vertical
        // branch runs only when vertical drift is 250 or more.
        if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH) {
            if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
                return result;
            }
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                if (swipeCallback != null) {
                    swipeCallback.onSwipe(SwipeDirection.RightToLeft, e1);
                }
            }
            // left to right swipe
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                if (swipeCallback != null) {
                    swipeCallback.onSwipe(SwipeDirection.LeftToRight, e1);
                }
            }
        } else if (Math.abs(e1.getX() - e2.getX()) < SWIPE_MAX_OFF_PATH) {
            if (Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY) {
                return result;
            }
            // bottom to top swipe
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
                if (swipeCallback != null) {
                    swipeCallback.onSwipe(SwipeDirection.BottomToTop, e1);
                }
            }
            // top to bottom swipe
            else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
                if (swipeCallback != null) {
                    swipeCallback.onSwipe(SwipeDirection.TopToBottom, e1);
                }
            }
        }

        // The result comes from the superclass whether or not a swipe was reported, so reporting
        // does not by itself mark the fling consumed.
        result = super.onFling(e1, e2, velocityX, velocityY);

        return result;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returns the detector's verdict on whether it consumed the event.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Define the fundamental contract for consuming swipe callbacks.
     */
    public interface SwipeCallback {
        void onSwipe(final SwipeDirection direction, final MotionEvent event);
    }
}
