/*
 * Exercises the setup forms' client-side checks without a server. Each screen is opened by its own
 * action method from the host and then read back through ui.launched(). Every check types into a
 * field, taps or idles, and reads either the login button's enabled state or the error text of the
 * field's TextInputLayout. The screen must still be open after each rejected tap. The helpers
 * share the one host in the ui field, so they idle the same main looper the screens run on.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The setup forms' checks, on their screens and before any request: the login button waits for a
 * well-formed address and a long enough password; the reset form names an empty or malformed
 * address; the invite-code form wants a 9-character code; the profile form a 6 to 16 character
 * password. (The register form's checks: AccountRegisterFormViewTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFormChecksTest {
    /**
     * Set at the start of the test and read by both helpers, which need the same host to idle.
     */
    private UiTestHost ui;

    @Test
    public void formsRefuseBadInput() throws Exception {
        ui = new UiTestHost();

        AccountSetupBasic login = ui.open(new Intent(ui.app, AccountSetupBasic.class));
        // Empty address, address without a domain, and a 5-character password keep the button
        // disabled; 6 characters is the first length that enables it.
        assertFalse(loginEnabled(login, "", "secret1"));
        assertFalse(loginEnabled(login, "ann@", "secret1"));
        assertFalse(loginEnabled(login, "ann@example.org", "12345"));
        assertTrue(loginEnabled(login, "ann@example.org", "123456"));

        AccountSetupPasswordForget.actionResetSetPassword(ui.host, new SetupData(SetupData.FLOW_MODE_RETURN_NO_ACCOUNTS_RESULT));
        AccountSetupPasswordForget reset = ui.open(ui.launched());
        type(reset, R.id.account_invite_email_et, "");
        assertEquals("Email cannot be empty", errorAfterTap(reset, R.id.forget_password_btn, R.id.account_invite_email_et));
        type(reset, R.id.account_invite_email_et, "ann@");
        assertEquals("Enter a valid email address",
                errorAfterTap(reset, R.id.forget_password_btn, R.id.account_invite_email_et));

        AccountSetupVerifyToken.actionVerifyToken(ui.host, new SetupData(SetupData.FLOW_MODE_VERIFY_INVITE_CODE));
        AccountSetupVerifyToken verify = ui.open(ui.launched());
        type(verify, R.id.account_invite_email_et, "ann@example.org");
        assertEquals("Invitation code cannot be empty", errorAfterTap(verify, R.id.next_btn, R.id.account_invite_code_et));
        // Eight characters is one short of the nine the form wants, so the length message shows
        // instead of the empty-code one.
        type(verify, R.id.account_invite_code_et, "ABCD1234");
        assertEquals("Invitation code has the wrong length",
                errorAfterTap(verify, R.id.next_btn, R.id.account_invite_code_et));

        AccountSetupCreateAccount.actionCreateAccount(ui.host, new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT));
        AccountSetupCreateAccount profile = ui.open(ui.launched());
        type(profile, R.id.account_admin_first_name_et, "Ann");
        type(profile, R.id.account_admin_last_name_et, "Lee");
        type(profile, R.id.account_admin_nickname_et, "ann");
        // Five characters is below the 6 to 16 range, while the other profile fields are filled so
        // only the password is at fault.
        type(profile, R.id.account_admin_password_et, "12345");
        assertEquals("密码 must be 6 to 16 characters long",
                errorAfterTap(profile, R.id.done_btn, R.id.account_admin_password_et));
        ui.close();
    }

    /**
     * Both fields are overwritten on every call, so one case's input cannot carry into the next;
     * the idle lets text watchers update the button before its state is read.
     */
    private boolean loginEnabled(Activity login, String email, String password) {
        type(login, R.id.account_email_et, email);
        type(login, R.id.account_setup_password_et, password);
        ui.idle();
        return UiTestHost.find(login, R.id.account_login_btn).isEnabled();
    }

    /** Taps the button; the screen must stay open and name the fault under the field. */
    private String errorAfterTap(Activity screen, int button, int field) {
        tap(screen, button);
        ui.idle();
        assertFalse(screen.isFinishing());
        TextInputLayout input = UiTestHost.find(screen, field);
        // String.valueOf turns a missing error into the text "null", so an absent message fails
        // the equality check instead of throwing.
        return String.valueOf(input.getError());
    }
}
