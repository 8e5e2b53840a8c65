/*
 * Draws the crop mask: a translucent dark layer over everything outside an oval inscribed in a
 * centered square. An optional rectangle outline, circle outline and rule-of-thirds grid go on
 * top. The square is recomputed on every draw from the view size and horizontal padding. Style
 * flags, highlight color and border width are read once from the theme's cropImageStyle at
 * construction. By default only the circle outline is shown.
 */
package com.valnonix.slim.widgets.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import com.valnonix.slim.widgets.R;

class CropOverlayView extends View {
    private static final int OVERLAY_COLOR = Color.parseColor("#a0000000");
    private static final int DEFAULT_HIGHLIGHT_COLOR = Color.parseColor("#FFFFFF");
    private static final int DEFAULT_BORDER_WIDTH = 1;

    private final Paint outlinePaint;
    private final Paint outsidePaint;

    private RectF cropRect;

    private int horizontalPadding;

    private boolean showGuideLine;

    private boolean showCircle;

    private boolean showRectangle;

    private int highlightColor;

    private int borderWidth;

    // Constructor /////////////////////////////////////////////////////////////////////////////////

    public CropOverlayView(Context context) {
        super(context);
        outlinePaint = new Paint();
        outsidePaint = new Paint();
        initStyles(context);
        initPaint();
    }

    private void initStyles(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.cropImageStyle, tv, true);
        TypedArray arr = context.obtainStyledAttributes(tv.resourceId,
            R.styleable.CropImageView);
        try {
            showGuideLine = arr.getBoolean(
                R.styleable.CropImageView_showGuideLine, false);
            showCircle = arr.getBoolean(
                R.styleable.CropImageView_showCircle, true);
            showRectangle = arr.getBoolean(
                R.styleable.CropImageView_showRectangle, false);
            highlightColor = arr.getColor(
                R.styleable.CropImageView_highlightColor,
                DEFAULT_HIGHLIGHT_COLOR);
            borderWidth = arr.getDimensionPixelSize(
                R.styleable.CropImageView_shapeBorderWidth,
                DEFAULT_BORDER_WIDTH);
        } finally {
            arr.recycle();
        }
    }

    /**
     * The first color and style set on outlinePaint are replaced by the later calls, leaving an
     * anti-aliased stroke in the highlight color at borderWidth. outsidePaint keeps the default
     * fill style with the overlay color.
     */
    private void initPaint() {
        outsidePaint.setColor(OVERLAY_COLOR);

        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(OVERLAY_COLOR);
        outlinePaint.setStyle(Paint.Style.FILL);

        outlinePaint.setColor(highlightColor);
        outlinePaint.setStrokeWidth(borderWidth);
        outlinePaint.setStyle(Paint.Style.STROKE);

        cropRect = new RectF(0f, 0f, 0f, 0f);
    }

    // View Overrides //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        setup();

        // The canvas is saved here and restored after the mask. Without that, the DIFFERENCE clip
        // would stay active and cut away the outlines and grid drawn inside the oval.
        canvas.save();

        Path path = new Path();
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);
        path.addOval(cropRect, Path.Direction.CW);

        // On the fallback path only the area outside the square is dimmed, so the corners between
        // the square and the oval stay undimmed.
        if (isClipPathSupported(canvas)) {
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(drawingRect, outsidePaint);
        } else {
            drawOutsideFallback(canvas);
        }

        canvas.restore();

        if (showRectangle) {
            drawRect(canvas);
        }
        if (showCircle) {
            drawCircle(canvas);
        }
        if (showGuideLine) {
            drawGuideLine(canvas);
        }
    }

    /**
     * The square's side is the view width minus padding on both sides, centered vertically by half
     * the leftover height. For example, 1080x1920 with padding 40 gives side 1000, vertical
     * padding 460 and rect (40, 460, 1040, 1460). A view shorter than the side gives a negative
     * vertical padding, and the rect then extends past the top and bottom.
     */
    private void setup() {
        int mWidth = getWidth() - horizontalPadding * 2;
        int mVerticalPadding = (getHeight() - mWidth) / 2;

        cropRect.left = horizontalPadding;
        cropRect.top = mVerticalPadding;
        cropRect.right = getWidth() - horizontalPadding;
        cropRect.bottom = getHeight() - mVerticalPadding;
    }

    // Private Methods /////////////////////////////////////////////////////////////////////////////

    private void drawRect(Canvas canvas) {
        canvas.drawRect(cropRect, outlinePaint);
    }

    private void drawGuideLine(Canvas canvas) {
        // The grid is drawn 1 px wide; the border width is set back afterwards.
        outlinePaint.setStrokeWidth(1);
        // With the 1000 px square above, the grid lines sit about 333.3 and 666.7 px in from its
        // left and top edges.
        float xThird = (cropRect.right - cropRect.left) / 3;
        float yThird = (cropRect.bottom - cropRect.top) / 3;

        // 绘制裁剪网格线
        canvas.drawLine(cropRect.left + xThird, cropRect.top, cropRect.left + xThird, cropRect.bottom, outlinePaint);
        canvas.drawLine(cropRect.left + 2 * xThird, cropRect.top, cropRect.left + 2 * xThird, cropRect.bottom, outlinePaint);
        canvas.drawLine(cropRect.left, cropRect.top + yThird, cropRect.right, cropRect.top + yThird, outlinePaint);
        canvas.drawLine(cropRect.left, cropRect.top + 2 * yThird, cropRect.right, cropRect.top + 2 * yThird, outlinePaint);
        outlinePaint.setStrokeWidth(borderWidth);
    }

    private void drawCircle(Canvas canvas) {
        // The circle is outlined at the configured border width.
        outlinePaint.setStrokeWidth(borderWidth);
        canvas.drawOval(cropRect, outlinePaint);
    }

    /**
     * Returns false on API 17, and on APIs 14 and 15 when the canvas is hardware accelerated; it
     * returns true in every other case.
     */
    @SuppressLint("NewApi")
    private boolean isClipPathSupported(Canvas canvas) {
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
            || Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
            || !canvas.isHardwareAccelerated());
    }

    /**
     * Draws full-width bands above and below the square, then left and right strips at the
     * square's height, so no pixel is painted twice.
     */
    private void drawOutsideFallback(Canvas canvas) {
        canvas.drawRect(0, 0, canvas.getWidth(), cropRect.top, outsidePaint);
        canvas.drawRect(0, cropRect.bottom, canvas.getWidth(), canvas.getHeight(), outsidePaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, outsidePaint);
        canvas.drawRect(cropRect.right, cropRect.top, canvas.getWidth(), cropRect.bottom, outsidePaint);
    }

    // Public Methods //////////////////////////////////////////////////////////////////////////////
    public void setHorizontalPadding(int horizontalPadding) {
        // Only stores the value and does not invalidate the view; setup() reads it on the next
        // onDraw.
        this.horizontalPadding = horizontalPadding;
    }
}
