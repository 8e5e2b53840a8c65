/*
 * Tests account creation from the mailbox login form, with a MailJobs fixture built and closed
 * around the test. The test starts the authenticate screen from SetupData in create-account mode,
 * types the fixture's address and password, and presses Done. It then waits for the form to finish
 * and checks the next screen, the stored login result, the default account's address and the
 * device session's default mailbox.
 */
package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupAuthenticateEmail;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing up with a mailbox (flow mode 11): the mailbox login form, checked against the provider's servers,
 * creates Ann's messaging account with the mailbox's address and password; her device then opens with the mailbox.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxAccountJobTest {
    /**
     * Built per test in setUp and closed in tearDown.
     */
    private MailJobs jobs;

    @Before
    public void setUp() {
        jobs = new MailJobs();
    }

    @After
    public void tearDown() {
        jobs.close();
    }

    @Test
    public void createsAnAccountFromAMailbox() throws Exception {
        SetupData setupData = new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT);
        // Set before actionAuthenticate, which receives the whole SetupData when it starts the
        // login screen.
        setupData.setMailProvider("localhost");
        AccountSetupAuthenticateEmail.actionAuthenticate(jobs.ui.host, setupData);
        // launched() gives the intent the host just started, and open builds and shows that
        // activity.
        Activity login = jobs.ui.open(jobs.ui.launched());
        MailJobs.type(login, R.id.account_email_et, MailJobs.ADDRESS);
        MailJobs.type(login, R.id.account_email_password_et, MailJobs.PASSWORD);
        UiTestHost.find(login, R.id.done).performClick();

        // The form finishing is the sign that the check and the account creation have completed.
        // Both run asynchronously, hence the wait.
        jobs.await("account created", login::isFinishing);
        Intent next = UiTestHost.launched(login);
        assertEquals(AccountSetupBasic.class.getName(), next.getComponent().getClassName());
        // The stored login result is expected to be 0 after the creation.
        assertEquals(0, ImTestSupport.app().preferences().getAccountLoginResult());
        assertEquals(MailJobs.ADDRESS, AccountUtils.getDefaultAccount(jobs.ui.app).getEmailAddress());
        // No team yet; the device session opens and has the mailbox.
        assertEquals(SessionManager.SessionStatus.Failed, ImTestSupport.openSession());
        // The device session is read after openSession has reported Failed, which shows that the
        // mailbox is still attached to it.
        assertEquals(MailJobs.ADDRESS, ImCore.Initializer.get().session().getDefaultMailbox().address);
    }
}
