/*
 * Resets a password through the forget-password screen against the test server. It then proves the
 * change by logging in with the old password through the account service directly. The screen
 * shows its success snackbar but stays open until the main looper's clock is advanced by
 * SNACKBAR_DISPLAY_DELAY. Only then does it finish and start the login screen in
 * return-no-accounts mode.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.data;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.next;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.DeviceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Reset a forgotten password from the login screen's reset button: the server replaces the
 * password (the old one is refused), the screen confirms, and after 3 s it returns to the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordJobTest {
    private static final String EMAIL = "hank@example.org";

    @Test
    public void resetsAForgottenPassword() throws Exception {
        pointAtServer();
        // The account must exist with this password so the reset has something to replace and the
        // old password can be tried afterwards.
        signUp(EMAIL, "secret1");
        UiTestHost ui = new UiTestHost();
        AccountSetupBasic login = ui.open(new Intent(ui.app, AccountSetupBasic.class));
        tap(login, R.id.reset_password_btn);
        AccountSetupPasswordForget reset = ui.open(next(login, AccountSetupPasswordForget.class));

        type(reset, R.id.account_invite_email_et, EMAIL);
        tap(reset, R.id.forget_password_btn);
        waitForSnackbar(ui, reset, reset.getString(R.string.account_password_reset_successfully));
        // The original password must now get the invalid-password result, which shows the server
        // replaced it; the call blocks on the single reply.
        assertEquals(MessagingException.USER_INVALID_ACCOUNT_PASSWORD, AccountManager.getInstance(app())
                .accountService().registerDevice(new DeviceRequest(EMAIL, "secret1")).toBlocking().single().result);

        // Checked before advancing the clock, to show the screen's finish is delayed rather than
        // immediate.
        assertFalse(reset.isFinishing());
        // Robolectric's paused main looper runs delayed messages only when its clock moves, so
        // idling for exactly the delay fires the pending finish and launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AccountSetupPasswordForget.SNACKBAR_DISPLAY_DELAY));
        assertTrue(reset.isFinishing());
        assertEquals(SetupData.FLOW_MODE_RETURN_NO_ACCOUNTS_RESULT, data(next(reset, AccountSetupBasic.class)).getFlowMode());
        ui.close();
    }
}
