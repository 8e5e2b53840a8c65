package com.valnonix.slim.im.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.valnonix.slim.common.helpers.ThreadHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Watches the system's connectivity broadcasts and reports each network that connects or
 * disconnects. The receiver runs on its own thread, so a blocked waitForConnectivity on another
 * thread is still woken up.
 */
public class ConnectivityManager {
    private static final int CONNECTIVITY_RESTORED = 0;
    private static final int CONNECTIVITY_LOST = 1;
    private static final int TYPE_NONE = -1;

    private final Logger logger = LoggerFactory.getLogger(ConnectivityManager.class.getSimpleName());
    private final Context context;
    private final android.net.ConnectivityManager systemManager;
    private final HandlerThread receiverThread;
    private final PublishSubject<ConnectivityStatus> statusSubject = PublishSubject.create();
    private final Object waitLock = new Object();
    private boolean isStopped = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is sticky. The one replayed on registration is no change, so it is
            // skipped.
            if (!isInitialStickyBroadcast()) {
                onConnectivityChange(intent);
            }
        }
    };

    public static class ConnectivityStatus {
        /**
         * 0 when the network connected, 1 when it disconnected.
         */
        public final int status;
        /**
         * The android.net.ConnectivityManager TYPE_* of the network, -1 when not known.
         */
        public final int networkType;

        ConnectivityStatus(int status, int networkType) {
            this.status = status;
            this.networkType = networkType;
        }
    }

    /**
     * Registers at once; the name is given to the receiver's thread. Call unregister when done.
     */
    public ConnectivityManager(Context context, String name) {
        this.context = context;
        this.systemManager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.receiverThread = new HandlerThread(name);
        this.receiverThread.start();
        IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter, null, new Handler(receiverThread.getLooper()));
    }

    /**
     * Emits on the receiver's thread, and only changes after subscribing.
     */
    public Observable<ConnectivityStatus> getStatus() {
        return statusSubject;
    }

    public boolean hasConnectivity() {
        NetworkInfo info = systemManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Blocks the calling thread until some network is connected, stopWait is called or the thread
     * is interrupted. Returns at once when connected.
     */
    public void waitForConnectivity() {
        synchronized (waitLock) {
            while (!isStopped && !hasConnectivity()) {
                logger.info("waiting for connectivity");
                try {
                    waitLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Releases a blocked waitForConnectivity. Later calls return at once, as this manager is about
     * to be dropped.
     */
    public void stopWait() {
        synchronized (waitLock) {
            isStopped = true;
            waitLock.notifyAll();
        }
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
        ThreadHelper.closeThread(receiverThread);
    }

    private void onConnectivityChange(Intent intent) {
        // The broadcast names the network that changed. Another one may still be up when it is lost.
        NetworkInfo info = intent.getParcelableExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO);
        boolean connected;
        int networkType;
        if (info != null) {
            connected = info.isConnected();
            networkType = info.getType();
        } else {
            connected = !intent.getBooleanExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            networkType = TYPE_NONE;
        }
        logger.info("connectivity changed, connected: {}, networkType: {}", connected, networkType);

        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        statusSubject.onNext(new ConnectivityStatus(connected ? CONNECTIVITY_RESTORED : CONNECTIVITY_LOST, networkType));
    }
}
