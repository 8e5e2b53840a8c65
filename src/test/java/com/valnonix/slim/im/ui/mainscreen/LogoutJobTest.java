/*
 * Walks through logout from the main screen's drawer header, with steps that must run in this
 * order. Once Ann's nickname shows, it opens settings from the header and clicks logout. It
 * expects both settings and the main screen to finish with SplashActivity started. It then checks
 * that the stored login, the default account and the account table are cleared, and that the
 * server refuses the old terminal id and token. Last, it runs Splash from the captured intent
 * until it opens the login screen with an empty email field.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.DeviceResponse;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.im.ui.activities.SettingsActivity;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.SplashActivity;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * From the main screen Ann opens the settings through the drawer's header and logs out:
 * the server forgets her device, the stored login and account rows are gone, and the app goes
 * back through Splash to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
    private MainScreenSupport main;

    @After
    public void tearDown() {
        main.close();
    }

    @Test
    public void logOutFromSettings() throws Exception {
        main = MainScreenSupport.signIn();
        // Read before logout, because the terminal id and token are needed later to show the
        // server dropped the device.
        Account account = AccountUtils.getDefaultAccount(main.ui.app);
        main.open();

        TextView nickname = UiTestHost.find(main.activity, R.id.user_profile_nickname_tv);
        // The header fills asynchronously; contentEquals compares the text as a CharSequence
        // without building a String.
        main.await("Ann in the drawer's header", () -> "ann".contentEquals(nickname.getText()));
        main.activity.findViewById(R.id.user_profile_section).performClick();
        Intent settings = UiTestHost.launched(main.activity);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity settingsScreen = main.ui.open(settings);
        UiTestHost.find(settingsScreen, R.id.app_settings_logout).performClick();
        // Lets the logout work posted to the main looper run before the finishing checks.
        main.ui.idle();
        assertTrue(settingsScreen.isFinishing());

        main.await("main screen closed", main.activity::isFinishing);
        Intent restart = UiTestHost.launched(main.activity);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        AccountPreferences preferences = ImTestSupport.app().preferences();
        assertEquals(-1, preferences.getAccountLoginResult());
        assertEquals("", preferences.getAccountName());
        assertNull(AccountUtils.getDefaultAccount(main.ui.app));
        // Counting rows through the DAO shows the account table itself is empty, not only the
        // default account lookup.
        assertEquals(0, AccountManager.getInstance(main.ui.app).daoService().getAccountDao().count());

        // The old credentials go into a DeviceResponse, which is what ImTestSupport.connect takes.
        DeviceResponse device = new DeviceResponse();
        device.terminalId = account.getTid();
        device.tsToken = account.getTstoken();
        boolean known;
        // A refused connection shows up as an AssertionError, which sets known to false, the
        // expected outcome; a connection that succeeds is closed at once.
        try {
            ImTestSupport.connect(device).close();
            known = true;
        } catch (AssertionError refused) {
            known = false;
        }
        assertFalse("server still knows the device", known);

        // Robolectric only records the started intent, so Splash is built here from that intent
        // and driven by hand.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        // Advances the main looper 700 ms so work Splash posted within that time runs and starts
        // the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent login = UiTestHost.launched(splash);
        assertEquals(AccountSetupBasic.class.getName(), login.getComponent().getClassName());
        TextInputLayout email = UiTestHost.find(main.ui.open(login), R.id.account_email_et);
        assertEquals("", email.getEditText().getText().toString());
    }
}
