package com.valnonix.slim.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Indeterminate horizontal progress bar: segments in progressBarColor, separated by gaps of
 * progressDetentWidth, glide across the view while it is shown. The bar is progressBarHeight thick
 * and centred vertically. Style comes from the theme's butteryProgressBarStyle.
 */
public class ButteryProgressBar extends View {
    private static final long CYCLE_DURATION = 1200;
    private static final int SEGMENT_COUNT = 3;

    private final Paint paint = new Paint();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final float barHeight;
    private final float detentWidth;

    public ButteryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = getResources().getDisplayMetrics().density;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButteryProgressBar,
                R.attr.butteryProgressBarStyle, 0);
        paint.setColor(a.getColor(R.styleable.ButteryProgressBar_progressBarColor, 0xFF33B5E5));
        barHeight = a.getDimension(R.styleable.ButteryProgressBar_progressBarHeight, 4 * density);
        detentWidth = a.getDimension(R.styleable.ButteryProgressBar_progressDetentWidth, 3 * density);
        a.recycle();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final int width = getWidth();
        if (width == 0) {
            return;
        }
        final float segmentWidth = (float) width / SEGMENT_COUNT;
        // Each cycle moves every segment one segment width to the right, slow at both ends.
        final float fraction = (AnimationUtils.currentAnimationTimeMillis() % CYCLE_DURATION) / (float) CYCLE_DURATION;
        final float offset = interpolator.getInterpolation(fraction) * segmentWidth;
        final float top = (getHeight() - barHeight) / 2;

        // One extra segment enters from the left as the last one leaves on the right.
        for (int i = -1; i < SEGMENT_COUNT; i++) {
            final float left = Math.max(i * segmentWidth + offset, 0);
            final float right = Math.min(i * segmentWidth + offset + segmentWidth - detentWidth, width);
            if (right > left) {
                canvas.drawRect(left, top, right, top + barHeight, paint);
            }
        }

        if (getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
