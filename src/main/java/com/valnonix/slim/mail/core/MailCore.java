/*
 * Keeps one lazily created instance that holds the application context and starts the sync service
 * and SlimMail once. An initId of -1 means not started, so start after stop initializes again,
 * while a repeated start only refreshes the context.
 */
package com.valnonix.slim.mail.core;

import android.content.Context;

public class MailCore {

    private static MailCore instance = null;

    private Context context;
    private int initId = -1;

    private MailCore() {

    }

    public static MailCore getInstance() {
        if(instance == null) {
            instance = new MailCore();
        }
        return instance;
    }

    public void start(Context context) {
        this.context = context.getApplicationContext();
        if(initId == -1) {
            initId = SyncService.getInstance().Initialize();
            SlimMail.initialize(context);
        }
    }

    public void stop() {
        if(initId != -1) {
            SyncService.getInstance().Finalize();
            initId = -1;
        }
    }

    public Context getContext() {
        return this.context;
    }
}
