/*
 * Walks the register flow. The login screen's register button hands off to
 * AccountSetupRegisterAccount in create-account mode and closes itself. The form is filled with
 * matching passwords and submitted. The test waits for the success snackbar, then asks the test
 * server for the address's validation token. The snackbar's action then closes the register screen
 * and starts the login screen in return-no-accounts mode.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.SERVER;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.data;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.next;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.snackbarAction;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Register a new account from the login screen's register button: the server holds the new
 * account (and mails its validation code), the screen says so, and its "Sign in" action returns
 * to the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
    private static final String EMAIL = "gina@example.org";

    @Test
    public void registersANewAccount() throws Exception {
        pointAtServer();
        UiTestHost ui = new UiTestHost();
        AccountSetupBasic login = ui.open(new Intent(ui.app, AccountSetupBasic.class));
        tap(login, R.id.account_register_btn);
        // next asserts that the started intent targets the register screen, so any other next step
        // fails here rather than later.
        Intent toRegister = next(login, AccountSetupRegisterAccount.class);
        assertEquals(SetupData.FLOW_MODE_CREATE_ACCOUNT, data(toRegister).getFlowMode());
        assertTrue(login.isFinishing());

        AccountSetupRegisterAccount register = ui.open(toRegister);
        type(register, R.id.account_setup_email_et, EMAIL);
        type(register, R.id.account_setup_password_et, "secret1");
        type(register, R.id.account_setup_password_again_et, "secret1");
        tap(register, R.id.next_btn);

        // Polled, not checked once, because the server's reply arrives off the main thread and the
        // snackbar appears only after the looper runs its callback.
        waitForSnackbar(ui, register, register.getString(R.string.account_setup_account_tips_is_ok));
        // A non-null token shows the server really created the account, not only that the screen
        // reported success.
        assertNotNull(SERVER.validationToken(EMAIL));

        snackbarAction(register).performClick();
        assertTrue(register.isFinishing());
        Intent toLogin = next(register, AccountSetupBasic.class);
        assertEquals(SetupData.FLOW_MODE_RETURN_NO_ACCOUNTS_RESULT, data(toLogin).getFlowMode());
        // With FLOW_MODE_FORWARD_RESULT set, a result the login screen returns goes to whoever
        // started the register screen, which is itself finishing.
        assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        ui.close();
    }
}
