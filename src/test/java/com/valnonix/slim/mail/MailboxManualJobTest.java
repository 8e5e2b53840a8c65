package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.res.Resources;
import android.view.View;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Adding a mailbox with manual server settings, from Settings' "add mailbox" and the provider list's last entry:
 * Done waits for a server name and a port in range, the check refuses a wrong password, and with the right one the
 * mailbox joins Ann's device, her mail session wakes with it and new mail is notified.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxManualJobTest {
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
    public void addsAMailboxWithManualServerSettings() throws Exception {
        TeamSession team = jobs.signInWithTeam(false);
        Activity form = jobs.addMailbox(team, "Other mailbox");
        View done = UiTestHost.find(form, R.id.done);
        MailJobs.type(form, R.id.account_username, MailJobs.ADDRESS);
        MailJobs.type(form, R.id.account_password, "not-" + MailJobs.PASSWORD);
        MailJobs.type(form, R.id.account_port_receive, String.valueOf(jobs.greenMail.getImap().getPort()));
        MailJobs.type(form, R.id.account_server_send, "127.0.0.1");
        MailJobs.type(form, R.id.account_port_send, "70000");
        MailJobs.type(form, R.id.account_server_receive, "  ");
        assertFalse("Done without a server name", done.isEnabled());
        MailJobs.type(form, R.id.account_server_receive, "127.0.0.1");
        assertFalse("Done with a port out of range", done.isEnabled());
        MailJobs.type(form, R.id.account_port_send, String.valueOf(jobs.greenMail.getSmtp().getPort()));
        assertTrue(done.isEnabled());

        done.performClick();
        Resources res = form.getResources();
        String refused = ObjectNotification.commandTypeToString(res, ObjectNotification.CommandType_CheckAccount_Recv)
                + ", " + ObjectNotification.errToString(res, ObjectNotification.ErrorAuthentication);
        jobs.await("refusal", () -> refused.equals(MailJobs.snackbar(form)));

        MailJobs.type(form, R.id.account_password, MailJobs.PASSWORD);
        done.performClick();
        jobs.await("mailbox added", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(MailJobs.ADDRESS, ImCore.Initializer.get().session().getDefaultMailbox().address);
        assertTrue(team.mailSession().isMailServiceEnabled());

        // Mail that arrives from now on, with the main screen in the background, is notified (mail dates count
        // whole seconds).
        jobs.openMain().pause();
        Thread.sleep(1000);
        jobs.deliver(MailJobs.BOB, "Welcome", "Your mailbox is set up.", null);
        jobs.syncInbox();
        assertEquals("Welcome", jobs.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
