package com.valnonix.slim.im.ui.activities;

import android.os.Bundle;

import com.valnonix.slim.SlimApp;
import com.valnonix.slim.commonui.BaseActivity;
import com.valnonix.slim.im.core.SessionManager;

import javax.inject.Inject;

import rx.Observable;

/**
 * Base of the IM activities. Injection runs before BaseActivity.onCreate, so the fields are set
 * when init() and the layout setup run.
 */
public abstract class AbstractActivity extends BaseActivity {

    @Inject
    protected Observable<SessionManager.SessionStatus> sessionStatusObservable;

    private ControllableCallback controlCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SlimApp.get(this).slimIM().inject(this);
        super.onCreate(savedInstanceState);
    }

    public void setControlCallback(ControllableCallback controlCallback) {
        this.controlCallback = controlCallback;
    }

    @Override
    public void onBackPressed() {
        // The callback gets the first chance, e.g. to close a sheet instead of leaving.
        if (controlCallback != null && controlCallback.onBackPressing()) {
            return;
        }
        super.onBackPressed();
    }
}
