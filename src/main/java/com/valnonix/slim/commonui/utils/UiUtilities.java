/*
 * Wraps findViewById for a view, an activity and a dialog with a generic return type. Because the
 * cast to T is erased, a wrong type only throws ClassCastException where the caller assigns the
 * result. A missing id gives null.
 */
package com.valnonix.slim.commonui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class UiUtilities {
    private UiUtilities() {
    }

    /**
     * Same as {@link View#findViewById}, but the result is cast to the caller's type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int viewId) {
        return (T) parent.findViewById(viewId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int viewId) {
        return (T) parent.findViewById(viewId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Dialog parent, int viewId) {
        return (T) parent.findViewById(viewId);
    }
}
