/*
 * Edits and then deletes the fixture's mailbox, starting from the Settings mailbox row, with a
 * MailJobs fixture built and closed around the test. The test opens Settings and follows the
 * mailbox row to the mailbox screen, where it first checks the stored server settings. It then
 * changes the password on the GreenMail user and in the form, and waits for the update toast and
 * the stored password. Finally it deletes the mailbox through the confirm dialog and checks the
 * toast, the device session, MailboxManager and the Settings row. The helpers preferences and text
 * read the mailbox screen's list and fields.
 */
package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.SettingsActivity;
import com.valnonix.slim.mail.core.MailboxManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Ann's mailbox from Settings' mailbox row: its server settings edited (a new password, checked again), then the
 * mailbox deleted from her device and from the mail engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxEditDeleteJobTest {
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
    public void editsThenDeletesTheMailbox() throws Exception {
        // The returned session provides the current user that Settings is launched for.
        TeamSession team = jobs.signInWithTeam(true);
        SettingsActivity.launchSettings(jobs.ui.host, team.getCurrentUser());
        Activity settings = jobs.ui.open(jobs.ui.launched());
        // The row is kept so that, at the end, the test can check it is no longer shown on the
        // Settings screen.
        View mailboxRow = UiTestHost.find(settings, R.id.app_settings_mailbox);
        mailboxRow.performClick();
        // The mailbox screen is opened from the intent that Settings recorded for the row click.
        Activity mailbox = jobs.ui.open(UiTestHost.launched(settings));
        assertEquals(MailJobs.ADDRESS, mailbox.getTitle().toString());
        // Rows are found by their displayed string resource; the click opens the server-settings
        // form in the same activity.
        jobs.row(preferences(mailbox), mailbox.getString(R.string.mailbox_settings_incoming_outgoing)).performClick();
        jobs.ui.idle();

        // The settings as stored; the password has changed on the server.
        jobs.await("stored settings", () -> MailJobs.ADDRESS.equals(text(mailbox, R.id.account_username))
                && MailJobs.PASSWORD.equals(text(mailbox, R.id.account_password)));
        // The receive server and the send port are checked against the GreenMail instance the
        // fixture runs.
        assertEquals("127.0.0.1", text(mailbox, R.id.account_server_receive));
        assertEquals(String.valueOf(jobs.greenMail.getSmtp().getPort()), text(mailbox, R.id.account_port_send));
        // The password is changed on the server first, so the check run by Done can pass only with
        // the new password typed next.
        jobs.user.setPassword("new-secret");
        MailJobs.type(mailbox, R.id.account_password, "new-secret");
        UiTestHost.find(mailbox, R.id.done).performClick();
        String updated = mailbox.getString(R.string.device_admin_mailbox_configuration_updated);
        // The toast text is compared with the resource string, and the wait lasts until that toast
        // is the latest one shown.
        jobs.await("settings updated", () -> updated.equals(ShadowToast.getTextOfLatestToast()));
        // The new password is read back from the mail engine's own record, not from the form.
        assertEquals("new-secret", MailboxManager.getInstance().getMailboxByName(MailJobs.ADDRESS).getPassword());

        // Back on the settings list (a new view of it).
        jobs.row(preferences(mailbox), mailbox.getString(R.string.mailbox_settings_delete_account)).performClick();
        // The delete row opens a confirm dialog; pressing its positive button starts the deletion.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishing marks the end of the deletion; the result toast, the session and
        // the engine are checked after it.
        jobs.await("mailbox deleted", mailbox::isFinishing);
        assertEquals(mailbox.getString(R.string.delete_result_success), ShadowToast.getTextOfLatestToast());
        assertFalse(ImCore.Initializer.get().session().hasMailbox());
        assertNull(MailboxManager.getInstance().getMailboxByName(MailJobs.ADDRESS));
        // Polled, because the Settings screen updates its row after the mailbox screen has
        // finished.
        jobs.await("mailbox row gone", () -> !mailboxRow.isShown());
    }

    private static ViewGroup preferences(Activity screen) {
        // The preference rows live under the list id, which is searched again on each call because
        // the screen can rebuild the list.
        return (ViewGroup) screen.findViewById(R.id.list);
    }

    private static String text(Activity screen, int id) {
        // Unlike the thread test's helper, there is no null check: a missing view fails inside
        // find or on the cast.
        return ((TextView) UiTestHost.find(screen, id)).getText().toString();
    }
}
