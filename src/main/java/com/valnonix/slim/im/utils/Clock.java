package com.valnonix.slim.im.utils;

/**
 * Source of the current time. Passed in rather than read directly, so a subclass can fix the time.
 */
public class Clock {

    public static final Clock INSTANCE = new Clock();

    protected Clock() {
    }

    /**
     * Wall-clock time in milliseconds since the epoch.
     */
    public long getTime() {
        return System.currentTimeMillis();
    }
}
