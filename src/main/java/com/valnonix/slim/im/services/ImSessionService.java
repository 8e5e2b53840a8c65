/*
 * An Android service that controls the lifetime of the IM connection. onCreate starts the mail
 * core and takes the device session, session manager and event controller from ImCore; it also
 * closes the connection whenever the network controller's authentication observable emits.
 * onStartCommand routes intent actions to waking the device or team session, closing the
 * connection, and starting or stopping notification watching. Closing cancels the network,
 * disposes the sessions and logs out on the server when an account exists. It then clears
 * preferences and stored accounts, broadcasts ACTION_DEVICE_LOGOUT and stops the service. Bound
 * clients get the instance through SessionBinder.
 */
package com.valnonix.slim.im.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.valnonix.slim.SlimApp;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.AccountService;
import com.valnonix.slim.im.account.LogoutRequest;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.EventController;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.NetworkController;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.mail.core.MailCore;
import com.valnonix.slim.notification.NotificationController;

import org.slf4j.Logger;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ImSessionService extends Service  {

  /**
   * Set in onCreate and null before it; getTeamSession dereferences it.
   */
  private DeviceSession deviceSession;

  private SessionManager sessionManager;

  private EventController eventController;

  /**
   * Sent as a local broadcast from logoutAndQuit once local account data has been removed.
   */
  public static final String ACTION_DEVICE_LOGOUT = 
                                "com.valnonix.slim.im.device.logout";

  public static final String ACTION_WAKEUP_DEVICE_SESSION =
      "com.valnonix.slim.im.service.ACTION_WAKEUP_DEVICE_SESSION";

  public static final String ACTION_WAKEUP_TEAM_SESSION =
      "com.valnonix.slim.im.service.ACTION_WAKEUP_TEAM_SESSION";
 
  public static final String ACTION_CLOSE_CONNECTION = 
                               "com.valnonix.slim.im.service.ACTION_CLOSE_CONNECTION";

  public static final String ACTION_START_WATCH_MESSAGES = 
                               "com.valnonix.slim.im.service.ACTION_START_WATCH_MESSAGES";
  public static final String ACTION_END_WATCH_MESSAGES = 
                                "com.valnonix.slim.im.service.ACTION_END_WATCH_MESSAGES";

  private AccountPreferences accountPreferences;

  /**
   * Both subscriptions are released in onDestroy.
   */
  private Subscription unauthorizedSubscription;
  private Subscription restartWatchMessageSubscription;

  @Override public void onCreate() {
    super.onCreate();

    lifeCycleLogger().info("ImSessionService onCreate");

    MailCore.getInstance().start(this);

    final ImCore core = ImCore.Initializer.get();
    deviceSession = core.session();
    sessionManager = core.sessionManager();
    eventController = core.eventController();
    accountPreferences = SlimApp.get(this).preferences();

    NetworkController networkController = NetworkController.getInstance(this);

    networkController.setupWatchdog();

    // Every emission closes the connection on the main thread, which ends in logout and stopSelf.
    unauthorizedSubscription = networkController.authenticationObservable()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(status -> {
          lifeCycleLogger().warn("Status -> {} !!! close connection", status);
          closeConnection();
        });
  }

  @Override public void onDestroy() {
    super.onDestroy();
    lifeCycleLogger().info("ImSessionService onDestroy");
    MailCore.getInstance().stop();
    NotificationController.getInstance(this).end();

    ensureSubscriptionIsUnSubscribed(unauthorizedSubscription);
    ensureSubscriptionIsUnSubscribed(restartWatchMessageSubscription);
    NetworkController.getInstance(this).cancel();
  }

  /**
   * Skips null and already released subscriptions, so it can be called more than once for the same
   * one.
   */
  private void ensureSubscriptionIsUnSubscribed(Subscription subscription){
    if(subscription!=null && !subscription.isUnsubscribed()){
      subscription.unsubscribe();
      lifeCycleLogger().info("subscription '{}' is unSubscribed!", subscription);
    }
  }

  @Nullable
  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Set when the instance is built, so onBind returns the same binder every time.
   */
  private final IBinder binder = new SessionBinder();

  @Override public int onStartCommand(Intent intent, int flags, int startId) {

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running while the action is dispatched and is released
    // before returning.
    PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SlimIM Service");
    wakelock.acquire();

    lifeCycleLogger().debug("ImSession start: {} flag: {}, startId:{}", intent, flags, startId);

    final String action;
    if (intent != null && intent.getAction() != null) {
      action = intent.getAction();

      // Unknown actions are ignored.
      switch (action) {
        case ACTION_WAKEUP_DEVICE_SESSION:
          wakeupDeviceSession();
          break;
        case ACTION_WAKEUP_TEAM_SESSION:
          wakeupTeamSession();
          break;
        case ACTION_CLOSE_CONNECTION:
          closeConnection();
          break;

        case ACTION_START_WATCH_MESSAGES:
          startWatchingMessages();
          break;

        case ACTION_END_WATCH_MESSAGES:
          endWatchingMessages();
          break;

        default:
          break;
      }
    } else  {

      // A null intent comes when the system restarts this sticky service after its process was
      // killed.
      if(intent==null){
        lifeCycleLogger().warn("The main app is killed by user, but service is restarted by OS?!");
        lifeCycleLogger().warn("trying to bring the device up...");

        wakeupDeviceSession();
        // Starts watching on the first team wakeup, then releases the subscription so later
        // wakeups don't start it again.
        restartWatchMessageSubscription = teamWakeup()
            .subscribe(chat -> {
              startWatchingMessages();
              ensureSubscriptionIsUnSubscribed(restartWatchMessageSubscription);
            });
      }

    }

    wakelock.release();
    // START_STICKY asks the system to recreate the service after a kill, which is the null-intent
    // case above.
    return START_STICKY;
  }

  private void startWatchingMessages(){
    lifeCycleLogger().info("startWatchingMessages");
    // Does nothing while there is no current team session.
    if(getTeamSession()!=null) {
      NotificationController.getInstance(this).watchFor(getTeamSession()).start();
    }
  }

  private void endWatchingMessages(){
    lifeCycleLogger().info("endWatchingMessages");
    NotificationController.getInstance(this).end();
  }

  private void closeConnection(){

    // The network and sessions are shut down before the logout request. Success and failure both
    // end in logoutAndQuit, so local data is cleared even when the server logout fails.
    AccountService accountService = AccountManager.getInstance(this).accountService();

    NetworkController.getInstance(this).cancel();
    sessionManager.dispose();

    Account account = AccountUtils.getDefaultAccount(this);

    if(account!=null) {
      accountService.logout(new LogoutRequest(account.getTid(), account.getTstoken()))
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(response -> logoutAndQuit(), err -> {
            handleError(err);
            logoutAndQuit();
          });
    }else {
      logoutAndQuit();
    }
  }

  private void logoutAndQuit(){

    // Keeps the server addresses but drops credentials and the login result.
    accountPreferences.clear();
    AccountManager.getInstance(this)
        .daoService()
        .getAccountDao()
        .deleteAll();

    // Receivers run before this call returns, so they see the logout before stopSelf.
    LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_DEVICE_LOGOUT));

    stopSelf();
  }

  /**
   * Returns the default account, or null when there is none.
   */
  private Account checkAccount(){
    Account account = AccountUtils.getDefaultAccount(this);
    if(account==null){
      account = null;
    }
    return account;
  }

  private void handleError(Throwable e) {
    lifeCycleLogger().error("error occurred: ", e);
    // Shows the throwable's toString to the user for a short time.
    Toast.makeText(this, "Error: " + e, Toast.LENGTH_SHORT).show();
  }

  private void wakeupDeviceSession(){

    //TODO stop watch service, maybe reschedule it
    endWatchingMessages();

    // Watching is stopped first so notifications aren't watched while the device session reopens.
    Account account = checkAccount();

    if(account==null){
      // With no account, closeConnection goes straight to logoutAndQuit, which calls stopSelf;
      // this method then calls stopSelf too.
      lifeCycleLogger().error("account not valid, stop service");
      closeConnection();
      stopSelf();
      return;
    }

    long terminalId = account.getTid();
    String secToken = account.getTstoken();
    String hostServer = accountPreferences.getHostServer();

    // A null or empty token stops the service without opening a session.
    if (!TextUtils.isEmpty(secToken)) {
      sessionManager.open(hostServer, terminalId, secToken);
    } else {
      stopSelf();
    }
  }

  private void wakeupTeamSession(){

    // When the team cannot be woken, the whole device session is reopened instead.
    if(!sessionManager.wakeupTeam()){
      wakeupDeviceSession();
    }

  }

  public DeviceSession getDeviceSession() {
    return deviceSession;
  }

  public TeamSession getTeamSession() {
    // May be null when no team is current, which startWatchingMessages checks for.
    return deviceSession.getCurrentTeamSession();
  }

  public EventController getEventController() { return eventController; }

  public class SessionBinder extends Binder {
    public ImSessionService getService() {
      return ImSessionService.this;
    }
  }

  private Logger lifeCycleLogger(){
    return SlimApp.get(this).getLifeCycleLogger();
  }

  public Observable<DeviceSession> deviceWakeup(){
    // Events arrive on the main thread, so subscribers can touch UI directly.
    return sessionManager.onDeviceWakeup().observeOn(AndroidSchedulers.mainThread()); }

  public Observable<TeamSession> teamWakeup() {
    return sessionManager.onTeamWakeup().observeOn(AndroidSchedulers.mainThread());
  }

  public boolean isSessionOpened(){
    return sessionManager.isOpened();
  }

}
