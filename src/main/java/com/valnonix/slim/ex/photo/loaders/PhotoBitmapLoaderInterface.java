/*
 * Defines a loader contract that takes a photo URI, loads on demand, and reports a bitmap with a
 * success or exception status.
 */
package com.valnonix.slim.ex.photo.loaders;

import android.graphics.Bitmap;

public interface PhotoBitmapLoaderInterface {
    public static class BitmapResult {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_EXCEPTION = 1;
        public Bitmap bitmap;
        public int status;
    }

    void setPhotoUri(String uri);

    void forceLoad();
    
}
