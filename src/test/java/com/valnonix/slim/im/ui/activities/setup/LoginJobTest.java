/*
 * Checks the login screen against the test server. An account is registered and activated through
 * the admin client with the server's validation token, so a login can succeed. The test then types
 * the address and password and taps login. Once the screen finishes, it checks the result code,
 * the login-result preference, the stored default account and the saved account name.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.SERVER;
import static com.valnonix.slim.im.core.ImTestSupport.accountAdmin;
import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log in on the login screen with a typed address and password: the account row is stored, the
 * login result set and the screen returns OK to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private static final String EMAIL = "erin@example.org";

    @Test
    public void logsInWithTypedAddressAndPassword() throws Exception {
        pointAtServer();
        accountAdmin().registerAccount(EMAIL, "secret1").toBlocking().single();
        accountAdmin().activateAccount(EMAIL, SERVER.validationToken(EMAIL)).toBlocking().single();
        UiTestHost ui = new UiTestHost();
        // With no default account beforehand, the account read at the end can only come from this
        // login.
        assertNull(AccountUtils.getDefaultAccount(app()));

        AccountSetupBasic login = ui.open(new Intent(ui.app, AccountSetupBasic.class));
        type(login, R.id.account_email_et, EMAIL);
        type(login, R.id.account_setup_password_et, "secret1");
        // Running the main looper lets the typed text be processed before the button's enabled
        // state is checked.
        ui.idle();
        assertTrue(UiTestHost.find(login, R.id.account_login_btn).isEnabled());
        tap(login, R.id.account_login_btn);

        // Login runs asynchronously, so the test polls until the screen is finishing before
        // reading its result or the stored state.
        waitUntil(ui, "login to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(0, app().preferences().getAccountLoginResult());
        Account account = AccountUtils.getDefaultAccount(app());
        assertEquals(EMAIL, account.getEmailAddress());
        // Only requires that the login stored some positive tid on the account row, not any
        // particular value.
        assertTrue(account.getTid() > 0);
        assertEquals(EMAIL, app().preferences().getAccountName());
        ui.close();
    }
}
