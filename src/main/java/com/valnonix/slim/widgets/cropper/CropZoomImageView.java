package com.valnonix.slim.widgets.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the image under CropOverlayView's square and lets the user pan and pinch it. The image
 * always covers the square: it starts scaled to just cover it, centred, and can be zoomed in up
 * to MAX_ZOOM times that scale. crop() returns the part of the source bitmap inside the square.
 */
class CropZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final ScaleGestureDetector scaleGestureDetector;

    private int horizontalPadding;
    private float minScale;

    private float lastX;
    private float lastY;
    private int lastPointerCount;

    public CropZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * The square as CropOverlayView draws it: side = width - 2 * horizontalPadding, centred
     * vertically.
     */
    private RectF getCropRect() {
        float side = getWidth() - horizontalPadding * 2;
        float top = (getHeight() - side) / 2;
        return new RectF(horizontalPadding, top, horizontalPadding + side, top + side);
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float side = getCropRect().width();
        minScale = Math.max(side / drawableWidth, side / drawableHeight);

        matrix.reset();
        matrix.postScale(minScale, minScale);
        matrix.postTranslate((getWidth() - drawableWidth * minScale) / 2,
                (getHeight() - drawableHeight * minScale) / 2);
        setImageMatrix(matrix);
    }

    private float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Moves the image back so that no edge of it lies inside the crop square.
     */
    private void keepCropRectCovered() {
        Drawable drawable = getDrawable();
        RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(imageRect);
        RectF cropRect = getCropRect();

        float dx = 0;
        float dy = 0;
        if (imageRect.left > cropRect.left) {
            dx = cropRect.left - imageRect.left;
        } else if (imageRect.right < cropRect.right) {
            dx = cropRect.right - imageRect.right;
        }
        if (imageRect.top > cropRect.top) {
            dy = cropRect.top - imageRect.top;
        } else if (imageRect.bottom < cropRect.bottom) {
            dy = cropRect.bottom - imageRect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        float scale = getScale();
        float targetScale = Math.max(minScale, Math.min(scale * detector.getScaleFactor(), minScale * MAX_ZOOM));
        float factor = targetScale / scale;
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        keepCropRectCovered();
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (getDrawable() == null) {
            return true;
        }

        // Panning follows the centre of all fingers; it is re-anchored whenever the number of
        // fingers changes, so lifting one finger of a pinch does not make the image jump.
        int pointerCount = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        if (pointerCount != lastPointerCount) {
            lastX = x;
            lastY = y;
            lastPointerCount = pointerCount;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(x - lastX, y - lastY);
                keepCropRectCovered();
                setImageMatrix(matrix);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Cuts the crop square out of the source bitmap at its full resolution. Null when no bitmap
     * is shown.
     */
    public Bitmap crop() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();

        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF sourceRect = getCropRect();
        inverse.mapRect(sourceRect);

        int left = Math.max(0, Math.round(sourceRect.left));
        int top = Math.max(0, Math.round(sourceRect.top));
        int width = Math.min(source.getWidth() - left, Math.round(sourceRect.width()));
        int height = Math.min(source.getHeight() - top, Math.round(sourceRect.height()));
        return Bitmap.createBitmap(source, left, top, width, height);
    }
}
