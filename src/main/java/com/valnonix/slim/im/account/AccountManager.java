/*
 * Keeps one process-wide account manager whose preferences, HTTP client named Account, account
 * service and DAO session come from the app's injection graph. Callers reach the service and the
 * DAO session through its getters.
 */
package com.valnonix.slim.im.account;

import android.content.Context;
import android.util.Log;

import com.valnonix.slim.SlimApp;
import com.valnonix.slim.im.common.provider.DaoSession;
import com.valnonix.slim.im.preferences.AccountPreferences;

import javax.inject.Inject;
import javax.inject.Named;

import retrofit.client.Client;

public class AccountManager {
    private static AccountManager sInstance;

    @Inject protected AccountPreferences preferences;
    @Inject protected @Named("Account") Client httpClient;
    @Inject protected AccountService accountService;
    @Inject protected DaoSession daoSession;

    private AccountManager(Context context) {
        final SlimApp app = SlimApp.get(context);
        app.slimIM().inject(this);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * context matters only for that first construction.
     */
    public static AccountManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountManager(context);
        }
        return sInstance;
    }

    public DaoSession daoService() {
        return daoSession;
    }

    private static void logAccountMessage(String msg) {
        Log.d("Account", msg);
    }

    public AccountService accountService() {
        return accountService;
    }
}
