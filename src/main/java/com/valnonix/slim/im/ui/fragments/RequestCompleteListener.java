package com.valnonix.slim.im.ui.fragments;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener that reports the end of a request, whether it loaded or failed, through one
 * callback. Glide still handles the result itself: the resource is set on the target, or the
 * error drawable is shown.
 */
public abstract class RequestCompleteListener<T, R> implements RequestListener<T, R> {

    @Override
    public boolean onException(Exception e, T model, Target<R> target, boolean isFirstResource) {
        onLoadComplete();
        return false;
    }

    @Override
    public boolean onResourceReady(R resource, T model, Target<R> target, boolean isFromMemoryCache,
                                   boolean isFirstResource) {
        onLoadComplete();
        return false;
    }

    public abstract void onLoadComplete();
}
