package com.valnonix.slim.widgets.cropper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A decoded bitmap together with the rotation, in degrees, it must be shown with (from its EXIF
 * orientation).
 */
class RotateBitmap {
    private Bitmap bitmap;
    private final int rotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Only the rotation; Bitmap.createBitmap moves the rotated pixels back to the origin itself.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        return matrix;
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
