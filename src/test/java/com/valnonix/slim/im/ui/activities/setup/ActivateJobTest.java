/*
 * Runs the verify-token setup step against the test server. An account is registered through the
 * admin client, then the verify screen is started in invite-code flow mode and opened through
 * UiTestHost. The test types the email and the token the server holds for it, then taps next. Once
 * the screen finishes, it checks the stored default account and the setup data handed to the
 * register step.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.SERVER;
import static com.valnonix.slim.im.core.ImTestSupport.accountAdmin;
import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.data;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.next;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitUntil;
import static org.junit.Assert.assertEquals;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Activate an account with the code the server mailed: the account row is stored and the next
 * step (the register form) gets its id.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivateJobTest {
    private static final String EMAIL = "iris@example.org";

    @Test
    public void activatesWithTheMailedCode() throws Exception {
        pointAtServer();
        accountAdmin().registerAccount(EMAIL, "secret1").toBlocking().single();
        UiTestHost ui = new UiTestHost();
        // The step is started from the host, and ui.launched() then picks up that intent so
        // ui.open can run the screen.
        AccountSetupVerifyToken.actionVerifyToken(ui.host, new SetupData(SetupData.FLOW_MODE_VERIFY_INVITE_CODE));
        AccountSetupVerifyToken verify = ui.open(ui.launched());

        type(verify, R.id.account_invite_email_et, EMAIL);
        // Typed in small letters: the form capitalises the code as the server issued it.
        type(verify, R.id.account_invite_code_et, SERVER.validationToken(EMAIL).toLowerCase());
        tap(verify, R.id.next_btn);

        // The account row is written only after activation succeeds, so it is read only once the
        // screen is finishing.
        waitUntil(ui, "activation", verify::isFinishing);
        Account account = AccountUtils.getDefaultAccount(app());
        assertEquals(EMAIL, account.getEmailAddress());
        assertEquals(1, (int) account.getFlags());
        // next() reads the intent started for the register step. Its SetupData must carry the id
        // of the row just stored, and both sides are longs so assertEquals compares them as
        // numbers.
        assertEquals((long) account.getId(), data(next(verify, AccountSetupRegisterAccount.class)).getAccountId());
        ui.close();
    }
}
