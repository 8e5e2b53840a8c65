package com.valnonix.slim.im.utils;

import android.content.Context;

public class ScreenUtils {
    private ScreenUtils() {
        throw new IllegalStateException("no instance is allowed!");
    }

    /**
     * Width in pixels for the current orientation, so it changes when the device rotates.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
