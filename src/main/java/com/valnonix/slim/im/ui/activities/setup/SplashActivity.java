/*
 * Shows a splash layout, waits 700 ms, and then routes by the stored login result. A negative
 * value opens AccountSetupBasic for a result, and anything else opens SlimActivity. When login
 * returns, RESULT_OK also leads to SlimActivity, while RESULT_CANCELED closes the splash.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.activities.SlimActivity;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {
    private static final int REQUEST_ACCOUNT_LOGIN = 100;
    private SplashHandler splashHandler;

    /**
     * Holds the activity only weakly and checks it for null when the delayed task runs, so a
     * pending post does not keep a destroyed activity alive. onDestroy also removes the task.
     */
    static final class SplashHandler extends Handler {
        final WeakReference<SplashActivity> splashActivity;

        SplashHandler(SplashActivity activity) {
            splashActivity = new WeakReference<>(activity);
        }

        void switchToMainActivity() {
            postDelayed(() -> {
                SplashActivity activity = splashActivity.get();
                if (activity != null) {

                    AccountPreferences accountPreferences = SlimApp.get(activity).preferences();

                    // For example, a stored result of -1 opens login, while 0 or any positive
                    // value goes straight to the main screen.
                    if (accountPreferences.getAccountLoginResult() < 0) {
                        activity.showLoginActivity();
                    } else {
                        activity.showMainActivity();
                    }
                }
            }, 700);
        }
    }
    /**
     * Ignoring back keeps the splash from being closed while routing is pending or while login is
     * open on top of it.
     */
    @Override
    public void onBackPressed() {
        // do nothing;
    }

    private void showMainActivity() {
        startActivity(new Intent(this, SlimActivity.class));
        overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
        finish();
    }

    private void showLoginActivity() {
        SlimApp.get(this).getLifeCycleLogger().info("showLoginActivity");
        // Started for a result and not finished here, so this activity stays underneath and
        // onActivityResult decides what happens when login ends.
        startActivityForResult(new Intent(this, AccountSetupBasic.class), REQUEST_ACCOUNT_LOGIN);
        overridePendingTransition(R.anim.fade_fade_in, R.anim.fade_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashHandler = new SplashHandler(this);
        splashHandler.switchToMainActivity();
    }

    @Override
    protected void onDestroy() {
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_LOGIN: {
                // Cancelling login closes the splash as well. Result codes other than RESULT_OK
                // and RESULT_CANCELED leave the splash on screen.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_OK) {
                    showMainActivity();
                    finish();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
