/*
 * Drives a signed-in app through SignedInApp to the settings screen, then runs the three-step
 * password change. Every step reuses one password field and one done button. The screen title
 * shows which step is active, and the TextInputLayout's error shows each refusal. The test ends by
 * checking the stored password and that the server accepts it for a new device.
 */
package com.valnonix.slim.im.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.DeviceRequest;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.ui.activities.SettingsActivity;
import com.valnonix.slim.im.views.AppSettingItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ann opens the settings from the navigation header, then changes her password in the
 * three steps, each refusing what it checks: a wrong current password, a new one too short, a
 * confirmation that differs. The server then takes the new password at login.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Built inside the test rather than in a set-up method, so tearDown closes whatever the test
     * created.
     */
    private SignedInApp app;

    @After
    public void tearDown() {
        // Destroys the main screen, closes the UI host, disposes the core session and closes Bob's
        // connection, so no state carries over to the next test.
        app.close();
    }

    @Test
    public void opensSettingsAndChangesPassword() throws Exception {
        app = new SignedInApp();
        // openSettings waits until the navigation header shows Ann, taps it and builds the
        // activity that the tap launched.
        SettingsActivity settings = app.openSettings();
        assertEquals(settings.getString(R.string.app_setting_title), settings.getTitle());
        AppSettingItem profile = UiTestHost.find(settings, R.id.user_profile_settings);
        // The profile row's title is filled in later, so the test polls the main looper until it
        // reads "ann" or the core timeout fails the test.
        app.await("Ann's profile row", () -> "ann".equals(profile.getTitle()));

        // Idling after the click lets the password fragment attach before its views are looked up.
        UiTestHost.find(settings, R.id.modify_password_item).performClick();
        app.ui.idle();
        // Looked up once; all three steps must show their errors on this same layout, or the later
        // assertions read a stale view.
        TextInputLayout layout = UiTestHost.find(settings, R.id.input_password_layout);
        assertEquals(settings.getString(R.string.modify_password_title_input_original), settings.getTitle());

        enter(settings, "wrong1");
        assertEquals(settings.getString(R.string.modify_password_password_wrong), layout.getError());
        // The correct current password moves the flow to the next step and clears the earlier
        // error.
        enter(settings, SignedInApp.PASSWORD);
        assertEquals(settings.getString(R.string.modify_password_title_input_new), settings.getTitle());
        assertNull(layout.getError());

        enter(settings, "short");
        // "short" has 5 characters, one below the minimum of 6, so the length error is filled in
        // with the field name and the 6 to 16 range.
        assertEquals(settings.getString(R.string.field_length_should_between, "密码", 6, 16), layout.getError());
        // "secret22" has 8 characters, which is inside 6 to 16, so the flow moves on to the
        // confirmation step.
        enter(settings, "secret22");
        assertEquals(settings.getString(R.string.modify_password_title_confirm_new), settings.getTitle());

        enter(settings, "secret23");
        assertEquals(settings.getString(R.string.modify_password_password_not_match), layout.getError());
        enter(settings, "secret22");
        // Done: the password steps leave and the settings come back.
        app.await("settings again", () -> settings.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(settings.getString(R.string.app_setting_title), settings.getTitle());
        // The header row still shows Ann after returning, so the profile survives the password
        // change.
        assertTrue(SignedInApp.shows(settings, "ann"));
        // The stored preference now holds the new password, not SignedInApp.PASSWORD.
        assertEquals("secret22", ImTestSupport.app().preferences().getAccountPass());
        // A result of 0, the same value SignedInApp stores as Ann's login result, shows the server
        // accepted the new password.
        assertEquals(0, AccountManager.getInstance(settings).accountService()
                .registerDevice(new DeviceRequest(SignedInApp.EMAIL, "secret22")).toBlocking().single().result);
    }

    /**
     * Sets the text and presses done, then idles so that validation and any step change finish
     * before the caller asserts.
     */
    private void enter(Activity settings, String password) {
        EditText field = UiTestHost.find(settings, R.id.input_password);
        field.setText(password);
        UiTestHost.find(settings, R.id.done_btn).performClick();
        app.ui.idle();
    }
}
