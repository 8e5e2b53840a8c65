/*
 * Stacks a zoomable image view under a circular mask overlay and gives both the same horizontal
 * padding from the theme's cropImageStyle. Cropping is handed to the image view. Each incoming
 * bitmap has its rotation baked in before display, and that rotated copy is kept so clear() can
 * recycle it.
 */
package com.valnonix.slim.widgets.cropper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.valnonix.slim.widgets.R;

public class CropImageLayout extends RelativeLayout {

    private CropZoomImageView zoomImageView;
    private CropOverlayView overlayView;

    private Bitmap oldBitmap;

    public CropImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // RelativeLayout layering is [0-n] starting at the bottom of the stack,
        // so the views are constructed and added from bottom to top.
        zoomImageView = new CropZoomImageView(context);
        overlayView = new CropOverlayView(context);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(zoomImageView, params);
        addView(overlayView, params);

        initStyles(context);
    }

    /**
     * Resolves the cropImageStyle theme attribute to a style resource and reads horizontalPadding
     * from it, defaulting to 0. The same value goes to both children so the image view and the
     * mask share one inset.
     */
    private void initStyles(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.cropImageStyle, tv, true);
        TypedArray arr = context.obtainStyledAttributes(tv.resourceId,
            R.styleable.CropImageView);
        try {
            int mHorizontalPadding = arr.getDimensionPixelOffset(
                R.styleable.CropImageView_horizontalPadding, 0);
            zoomImageView.setHorizontalPadding(mHorizontalPadding);
            overlayView.setHorizontalPadding(mHorizontalPadding);
        } finally {
            arr.recycle();
        }
    }

    /**
     * Bakes the rotation matrix into a new bitmap, so the zoom view receives already-rotated
     * pixels. Only this copy is tracked in oldBitmap; the source bitmap stays with the
     * RotateBitmap.
     */
    public void setImageBitmap(RotateBitmap rotateBitmap) {
        Bitmap bitmap = rotateBitmap.getBitmap();

        Matrix rotateMatrix = rotateBitmap.getRotateMatrix();
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);

        oldBitmap = bitmap;
        zoomImageView.setImageBitmap(bitmap);
    }

    /**
     * Nulls the field after recycling, so a second call does not recycle the same bitmap again.
     * The view's image is also reset to null.
     */
    public void clear() {
        if (oldBitmap != null) {
            oldBitmap.recycle();
            oldBitmap = null;
        }
        zoomImageView.setImageBitmap(null);
    }

    public Bitmap crop() {
        return zoomImageView.crop();
    }
}
