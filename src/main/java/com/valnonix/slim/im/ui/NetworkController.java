/*
 * Keeps the messaging session connected: a process-wide singleton watches device connectivity and
 * the Host status, then reopens, closes or disposes the SessionManager session for the default
 * account. setupWatchdog must run before cancel. It wires three subscriptions, two of which
 * deliver work onto a single-thread watchdog executor, so connectivity events and reopen attempts
 * run one at a time in arrival order. cancel tears down the wake lock, connectivity monitor,
 * subscriptions and executor, so a later setupWatchdog starts fresh. As a Host.Callback it
 * acquires and releases a partial wake lock when the host signals preparing and prepared.
 */
package com.valnonix.slim.im.ui;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.helpers.ThreadHelper;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Host;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.utils.AccountUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class NetworkController implements Host.Callback {
    private static final List<String> SPECIAL_DEVICES = Lists.newArrayList("samsung");
    private static NetworkController instance;
    private final Logger logger = LoggerFactory.getLogger(NetworkController.class.getSimpleName());
    private final Context context;
    private final Host host;
    private final SessionManager sessionManager;
    private final AccountPreferences accountPreferences;
    private boolean isStarted = false;
    private PowerManager.WakeLock wakeLock;
    private final Object lock = new Object();
    private Scheduler watchDogScheduler;
    private ExecutorService watchDogExecutor;
    private ConnectivityManager connectivityManager;
    /**
     * Relays Unauthorized host statuses to callers of authenticationObservable. It is created once
     * and never replaced, so subscribers keep it across setup and cancel cycles.
     */
    private PublishSubject<Host.Status> authenticationSubject = PublishSubject.create();
    private final CompositeSubscription watchdogSubscriptions = new CompositeSubscription();

    private NetworkController(Context context) {
        this.context = context;
        ImCore imCore = ImCore.Initializer.get();
        this.host = imCore.host();
        this.sessionManager = imCore.sessionManager();
        accountPreferences = SlimApp.get(context).preferences();
    }

    /**
     * The context passed on the first call is kept for the life of the process; contexts passed
     * later are ignored.
     */
    public static NetworkController getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkController(context);
        }
        return instance;
    }

    private PowerManager.WakeLock getWakeLock() {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SlimPush");
            }
        }
        return wakeLock;
    }

    @Override
    public void onWakeLockPreparing() {
        logger.info("onWakeLockPreparing");
        wakeLock = getWakeLock();
        if (wakeLock != null) {
            synchronized (lock) {
                logger.info("acquire wakeLock");
                // Wake locks are reference counted by default, so this acquire is balanced by the
                // release in onWakeLockPrepared.
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onWakeLockPrepared() {
        logger.info("onWakeLockPrepared");
        if (wakeLock != null) {
            synchronized (lock) {
                // Releasing a lock that is not held throws at runtime, so the check keeps a
                // prepared callback without a matching acquire harmless.
                if (wakeLock.isHeld()) {
                    logger.info("release wakeLock");
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Sets up the network watchdog.
     */
    public void setupWatchdog() {
        // A second setup without cancel is ignored, so the subscriptions are never doubled.
        if (isStarted) {
            logger.info("already setup! please cancel first");
            return;
        }

        // cancel nulls the scheduler, so each setup after a cancel builds a new executor; a
        // shut-down executor cannot take new tasks.
        if (watchDogScheduler == null) {
            watchDogExecutor = Executors.newSingleThreadExecutor(
                    new ThreadHelper.NamedThreadFactory("network", "watchdog")
            );
            watchDogScheduler = Schedulers.from(watchDogExecutor);
        }
        if (connectivityManager == null) {
            connectivityManager = new ConnectivityManager(context, "SlimConnectivity");
        }

        // clear unsubscribes any leftovers but, unlike unsubscribe, leaves the composite usable
        // for the adds below.
        watchdogSubscriptions.clear();
        watchdogSubscriptions.add(host.getStatusObservable()
                .filter(status -> status == Host.Status.Unauthorized)
                .subscribe(authenticationSubject));
        watchdogSubscriptions.add(connectivityManager.getStatus()
                .observeOn(watchDogScheduler)
                .subscribe(status -> onConnectivityStatusChange(status)));
        // throttleLast passes only the last unavailable status in each 3-second window, and map
        // then reads the host's current status. A burst such as Closed followed by Timeout
        // therefore gives one reopen attempt, decided by the state at that moment.
        watchdogSubscriptions.add(host.getStatusObservable()
                .filter(status -> !status.isAvailable())
                .throttleLast(3, TimeUnit.SECONDS)
                .map(status -> host.getStatus())
                .observeOn(watchDogScheduler)
                .subscribe(status -> reopenSessions(status))
        );
        isStarted = true;
    }

    final void onConnectivityStatusChange(ConnectivityManager.ConnectivityStatus connectivityStatus) {
        // Status 0 is handled as connectivity restored and 1 as lost; any other value is ignored.
        switch (connectivityStatus.status) {
            case 0:
                logger.info("CONNECTIVITY_RESTORED, networkType: {}", connectivityStatus.networkType);
                reopenSessions(Host.Status.Init);
                break;
            case 1:
                logger.info("CONNECTIVITY_LOST, networkType: {}", connectivityStatus.networkType);
                logger.info("current device brand is '{}'", Build.BRAND);
                ConnectivityManager cm = connectivityManager;
                // Closes only if hasConnectivity still reports none when the event is handled. The
                // local copy keeps a concurrent cancel that nulls the field from breaking the
                // check.
                if (cm != null && !cm.hasConnectivity()) {
                    sessionManager.close();
                }
                break;
        }
    }

    final void reopenSessions(Host.Status status) {
        logger.info("reopen sessions due to Status.{}, current session isOpened ? {}", status.name(), sessionManager.isOpened());
        // Init opens only when no session is open. Closed and Timeout close the session first and
        // then reopen it. Every other status returns without action.
        switch (status) {
            case Init:
                if (sessionManager.isOpened()) {
                    logger.info("already opened!!!");
                    return;
                }
                break;
            case Closed:
            case Timeout:
                logger.info("close sessions");
                sessionManager.close();
                break;
            default:
                return;
        }

        Account account = AccountUtils.getDefaultAccount(context);
        if (account == null) {
            // With no default account there is nothing to reconnect, so the session manager is
            // disposed instead.
            sessionManager.dispose();
        } else {
            String hosts = accountPreferences.getHostServer();
            long terminalId = account.getTid();
            String token = account.getTstoken();
            // An account whose token is null or empty is left without a session.
            if (!TextUtils.isEmpty(token)) {
                ConnectivityManager cm = connectivityManager;
                // Null once the watchdog is cancelled: no session is reopened then.
                if (cm == null) {
                    return;
                }
                // Runs before open, so the session opens only after this call returns. On the
                // single watchdog thread, events queued meanwhile wait until it finishes.
                cm.waitForConnectivity();
                sessionManager.open(hosts, terminalId, token);
            }
        }
    }

    public Observable<Host.Status> authenticationObservable() {
        return authenticationSubject;
    }

    public void cancel() {
        if (!isStarted) {
            logger.warn("not started yet!");
            return;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (connectivityManager != null) {
            // The field is nulled after stopping and unregistering, so later reopenSessions calls
            // return before opening a session.
            connectivityManager.stopWait();
            connectivityManager.unregister();
            connectivityManager = null;
        }
        watchDogScheduler = null;
        watchdogSubscriptions.clear();
        if (watchDogExecutor != null) {
            // shutdown lets already queued watchdog tasks finish but accepts no new ones.
            watchDogExecutor.shutdown();
            watchDogExecutor = null;
        }
        isStarted = false;
    }
}
