package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Adding a mailbox of a known provider, the local mail server picked in the provider list from Settings' "add
 * mailbox": the login form, with the address of Ann's account, checks IMAP then SMTP against the provider's servers,
 * and the mailbox joins Ann's device on the messaging server; a new start of the app wakes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxProviderJobTest {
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
    public void addsAMailboxOfAKnownProvider() throws Exception {
        TeamSession team = jobs.signInWithTeam(false);
        Activity login = jobs.addMailbox(team, "Local mail server");
        assertEquals("Local mail server", login.getTitle().toString());
        MailJobs.type(login, R.id.account_email_password_et, MailJobs.PASSWORD);
        UiTestHost.find(login, R.id.done).performClick();

        jobs.await("setup finished", login::isFinishing);
        assertEquals(AccountSetupBasic.class.getName(), UiTestHost.launched(login).getComponent().getClassName());
        DeviceSession device = ImCore.Initializer.get().session();
        assertEquals(MailJobs.ADDRESS, device.getDefaultMailbox().address);
        assertEquals("localhost", device.getDefaultMailbox().provider);
        Mailbox mailbox = MailboxManager.getInstance().getMailboxByName(MailJobs.ADDRESS);
        assertEquals(jobs.greenMail.getImap().getPort(), mailbox.getReceivePort());
        assertEquals(jobs.greenMail.getSmtp().getPort(), mailbox.getSendPort());

        // A new start: the screens and the sessions closed, the launcher opened again; the device wakes with the
        // mailbox the server kept.
        jobs.ui.close();
        ImCore.Initializer.get().sessionManager().close();
        Activity splash = jobs.ui.open(login.getPackageManager().getLaunchIntentForPackage(login.getPackageName()));
        jobs.await("main screen started", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity main = jobs.ui.open(UiTestHost.launched(splash));
        jobs.row(UiTestHost.find(main, R.id.slim_box_message_list), "Ann's team");
        jobs.row(MailJobs.drawer(main), "INBOX");
        assertEquals(MailJobs.ADDRESS, ImCore.Initializer.get().session().getDefaultMailbox().address);
    }
}
