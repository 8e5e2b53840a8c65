// Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (material-menu, not served by any
// registry): draws the burger, arrow, x and check icons as three straight lines in one colour,
// and the steps between two of them.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {
    /**
     * Icon coordinates are on a 24 x 24 grid, scaled to the bounds when drawn.
     */
    private static final float GRID = 24f;
    private static final int ICON_SIZE_DP = 24;

    /**
     * Each state is three lines of x1, y1, x2, y2; a line whose ends meet is not drawn.
     */
    public enum IconState {
        BURGER(4, 7, 20, 7, 4, 12, 20, 12, 4, 17, 20, 17),
        ARROW(5, 12, 12, 5, 5, 12, 19, 12, 5, 12, 12, 19),
        X(6, 6, 18, 18, 12, 12, 12, 12, 6, 18, 18, 6),
        CHECK(4, 12.5f, 9, 17.5f, 9, 17.5f, 9, 17.5f, 9, 17.5f, 20, 6.5f);

        private final float[] lines;

        IconState(float... lines) {
            this.lines = lines;
        }
    }

    /**
     * A transformation from the first state (offset 0) to the second (offset 1).
     */
    public enum AnimationState {
        BURGER_ARROW(IconState.BURGER, IconState.ARROW),
        BURGER_X(IconState.BURGER, IconState.X),
        BURGER_CHECK(IconState.BURGER, IconState.CHECK),
        ARROW_X(IconState.ARROW, IconState.X),
        ARROW_CHECK(IconState.ARROW, IconState.CHECK),
        X_CHECK(IconState.X, IconState.CHECK);

        private final IconState first;
        private final IconState second;

        AnimationState(IconState first, IconState second) {
            this.first = first;
            this.second = second;
        }
    }

    public enum Stroke {
        THIN(2f);

        /**
         * In grid units.
         */
        private final float width;

        Stroke(float width) {
            this.width = width;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private final float[] lines = new float[12];
    private IconState iconState;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.width);
        size = Math.round(ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        setIconState(IconState.BURGER);
    }

    public IconState getIconState() {
        return iconState;
    }

    public void setIconState(IconState iconState) {
        this.iconState = iconState;
        System.arraycopy(iconState.lines, 0, lines, 0, lines.length);
        invalidateSelf();
    }

    /**
     * The offset is clamped to 0..1; the icon state becomes whichever end is nearer.
     */
    public void setTransformationOffset(AnimationState animationState, float offset) {
        float fraction = Math.max(0f, Math.min(1f, offset));
        float[] from = animationState.first.lines;
        float[] to = animationState.second.lines;
        for (int i = 0; i < lines.length; i++) {
            lines[i] = from[i] + (to[i] - from[i]) * fraction;
        }
        iconState = fraction < 0.5f ? animationState.first : animationState.second;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int saveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / GRID, bounds.height() / GRID);
        for (int i = 0; i < lines.length; i += 4) {
            if (lines[i] != lines[i + 2] || lines[i + 1] != lines[i + 3]) {
                canvas.drawLine(lines[i], lines[i + 1], lines[i + 2], lines[i + 3], paint);
            }
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
