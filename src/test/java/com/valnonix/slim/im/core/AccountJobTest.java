/*
 * Takes one account through sign-up, a repeated activation, a device login and a password change,
 * against the server set up by ImTestSupport. logIn registers a device with an email and password
 * and blocks until the server replies.
 */
package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.ImTestSupport.SERVER;
import static com.valnonix.slim.im.core.ImTestSupport.accountAdmin;
import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.DeviceRequest;
import com.valnonix.slim.im.account.DeviceResponse;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Register, activate with the mailed token, set a password and log in, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    @Test
    public void registersActivatesAndLogsIn() {
        pointAtServer();
        Account account = signUp("carol@example.org", "secret1");
        assertEquals("carol@example.org", AccountUtils.getDefaultAccount(app()).getEmailAddress());

        // Activating an already active email must report USER_HAS_BEEN_ACTIVATED instead of
        // succeeding.
        DeviceResponse again = accountAdmin().activateAccount("carol@example.org",
                SERVER.validationToken("carol@example.org")).toBlocking().single();
        assertEquals(MessagingException.USER_HAS_BEEN_ACTIVATED, again.result);

        DeviceResponse login = logIn("carol@example.org", "secret1");
        assertEquals(0, login.result);
        // Each login registers a new device, so its terminal id differs from the one the signed-up
        // account holds.
        assertNotEquals((long) account.getTid(), login.terminalId);

        accountAdmin().setPassword(account.getId(), "secret3").toBlocking().single();
        // After setPassword the new password logs in; a result of 0 marks success here, as for the
        // first login.
        assertEquals(0, logIn("carol@example.org", "secret3").result);
    }

    static DeviceResponse logIn(String email, String password) {
        return AccountManager.getInstance(app()).accountService()
                .registerDevice(new DeviceRequest(email, password)).toBlocking().single();
    }
}
