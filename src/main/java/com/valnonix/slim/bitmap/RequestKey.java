package com.valnonix.slim.bitmap;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Describes a request for a bitmap.
 * <p/>
 * Will be used as a key for caches; therefore, must implement {@link #equals(Object)} and
 * {@link #hashCode()}.
 */
public interface RequestKey {

    /**
     * Requests the creation of a {@link RequestKey.FileDescriptorFactory}. The
     * returned value allows the request to be cancelled.
     */
    Cancelable createFileDescriptorFactoryAsync(RequestKey request, Callback callback);

    /**
     * Creates a new InputStream for decoding into a bitmap.
     */
    InputStream createInputStream() throws IOException;

    /**
     * Computes whether the bitmap has orientation information in its Exif metadata.
     */
    boolean hasOrientationExif() throws IOException;

    /**
     * The request is passed back, so one callback instance can serve many concurrent requests.
     */
    interface Callback {
        void fileDescriptorFactoryCreated(RequestKey request, FileDescriptorFactory factory);
    }

    /**
     * Creates {@link ParcelFileDescriptor}s via {@link #createFileDescriptor()}.
     */
    interface FileDescriptorFactory {
        /**
         * The caller receives the descriptor and is responsible for closing it.
         */
        ParcelFileDescriptor createFileDescriptor();
    }

    /**
     * This is the handle returned by createFileDescriptorFactoryAsync, used to cancel that pending
     * request.
     */
    interface Cancelable {
        void cancel();
    }
}
