/*
 * Starts the IM session service after logging the caller's tag through the app's lifecycle logger,
 * e.g. tag "Main" logs "Main startImSessionService".
 */
package com.valnonix.slim.im.utils;

import android.content.Context;
import android.content.Intent;

import com.valnonix.slim.SlimApp;
import com.valnonix.slim.im.services.ImSessionService;

public class ServiceUtils {
    private ServiceUtils() {
        // Static-only holder; the constructor throws even when invoked by reflection.
        throw new IllegalStateException("no instance is allowed!");
    }

    public static void startImSessionService(Context context, String tag) {
        final SlimApp slimApp = SlimApp.get(context);
        slimApp.getLifeCycleLogger().info("{} startImSessionService", tag);
        final Intent intent = new Intent(context, ImSessionService.class);
        context.startService(intent);
    }
}
