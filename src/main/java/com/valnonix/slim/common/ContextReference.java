package com.valnonix.slim.common;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * This is the context reference implementation.
 *
 */
public class ContextReference extends WeakReference<Context> {

    /**
     * Constructs a new instance of the reference object.
     *
     * @param context The context that to be weakly referenced.
     */
    public ContextReference(Context context) {
        // Held weakly, so get() returns null once the context has been garbage collected.
        super(context);
    }
}
