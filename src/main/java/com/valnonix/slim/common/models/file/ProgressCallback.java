package com.valnonix.slim.common.models.file;

/**
 * Upload progress listener. The uploader polls isCanceled() and stops once it is true.
 */
public interface ProgressCallback {
    /**
     * Called off the UI thread with the bytes written so far and the total.
     */
    void onProgressUpdate(long current, long total);

    void cancel();

    boolean isCanceled();
}
