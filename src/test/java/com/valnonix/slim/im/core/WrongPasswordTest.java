/*
 * Signs one user up, then logs in with a wrong password and with an address never registered,
 * checking the distinct result code returned for each.
 */
package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static org.junit.Assert.assertEquals;

import com.valnonix.slim.common.models.im.MessagingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log-in with a wrong password or an unknown address is refused with the server's result code.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {

    @Test
    public void wrongPasswordIsRefused() {
        pointAtServer();
        signUp("dave@example.org", "secret1");

        // logIn is static on AccountJobTest, so no instance of that test is needed.
        assertEquals(MessagingException.USER_INVALID_ACCOUNT_PASSWORD,
                AccountJobTest.logIn("dave@example.org", "guess").result);
        assertEquals(MessagingException.USER_EMAIL_NOT_EXIST,
                AccountJobTest.logIn("nobody@example.org", "secret1").result);
    }
}
