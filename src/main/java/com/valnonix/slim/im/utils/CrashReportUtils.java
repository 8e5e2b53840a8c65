/*
 * Starts crash reporting by registering a Crashlytics kit with Fabric for the given context.
 */
package com.valnonix.slim.im.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashReportUtils {

    public static void initCrashReport(Context context) {
        Fabric.with(context, new Crashlytics());
    }
}
