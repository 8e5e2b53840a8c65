/*
 * A service that only logs its creation and binding. onBind returns null, so clients cannot bind
 * to it.
 */
package com.valnonix.slim.mail.compose;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyService extends Service {

    private static final Logger logger = LoggerFactory.getLogger(EmptyService.class.getSimpleName());

    @Override
    public void onCreate() {
        logger.info("onCreate()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.info("onBind()");
        return null;
    }

}
