/*
 * Logs in with a wrong password against the test server and checks how the login screen handles
 * the refusal. It types both fields, idles so the login button is enabled, and taps it. It then
 * waits for the dialog tagged ErrorDialog. The dialog's content text must be the invalid-password
 * message, the screen must stay open, and the stored login result must stay -1.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A wrong password refused by the server: the login screen shows the server's error in its
 * dialog, stays open and records no login.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordLoginTest {

    @Test
    public void refusedPasswordShowsTheServersError() throws Exception {
        pointAtServer();
        signUp("fred@example.org", "secret1");
        UiTestHost ui = new UiTestHost();

        AccountSetupBasic login = ui.open(new Intent(ui.app, AccountSetupBasic.class));
        type(login, R.id.account_email_et, "fred@example.org");
        type(login, R.id.account_setup_password_et, "guessed");
        // Idling first lets the button's enabled state follow the typed fields; tapping a
        // still-disabled button would send nothing.
        ui.idle();
        tap(login, R.id.account_login_btn);

        // The dialog is added only when the refusal comes back, so it is polled by tag before
        // being cast and read.
        waitUntil(ui, "the error dialog",
                () -> login.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null);
        DialogFragment error = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        TextView message = (TextView) error.getDialog().findViewById(R.id.content_text);
        assertEquals(login.getString(R.string.msg_user_invalid_account_password), message.getText().toString());
        assertFalse(login.isFinishing());
        // -1 is the login result when no login succeeded, unlike the 0 a completed join stores.
        assertEquals(-1, app().preferences().getAccountLoginResult());
        ui.close();
    }
}
