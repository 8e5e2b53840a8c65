/*
 * Checks the two ways a mail thread is opened from a running main screen, using a MailJobs fixture
 * that is built fresh before the test and closed after it. The test first taps a SlimBox row and
 * takes the intent Robolectric recorded. It then pauses the screen, delivers a second mail and
 * syncs, and takes the intent wrapped in the new notification. Each intent is handed back with
 * newIntent, so both threads open on the same SlimActivity instance. The helpers thread and text
 * read the result from the session's conversation store and from the thread's views.
 */
package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.message.MailMessage;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.utils.IntentUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A mail thread opened where the app opens it: its SlimBox row, and the notification of a new mail. Each gives the
 * thread's link; the main screen takes it (single task: onNewIntent) and shows the thread titled by its sender,
 * with each mail's sender, subject, body and attachments; reading it marks the thread read.
 */
@RunWith(RobolectricTestRunner.class)
public class MailThreadJobTest {
    /**
     * Replaced in setUp before each test and closed in tearDown, so no fixture state passes from
     * one test to the next.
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
    public void opensAThreadFromSlimBoxAndFromTheNotification() throws Exception {
        // The session is kept so the read flag can be checked later through thread(), on the
        // stored conversation rather than the screen.
        TeamSession session = jobs.signInWithTeam(true);
        jobs.deliver(MailJobs.BOB, "Quarterly plan", "Numbers are up", "plan.txt");
        ActivityController<SlimActivity> controller = jobs.openMain();
        SlimActivity main = controller.get();
        ViewGroup slimBox = (ViewGroup) main.findViewById(R.id.slim_box_message_list);
        // Robolectric does not switch screens on a tap; it records the started intent, which the
        // next line takes off the queue.
        jobs.tap(slimBox, jobs.row(slimBox, "Quarterly plan"));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(PinableTargetType.MailThread, IntentUtilities.detachTargetType(link));
        assertEquals("MailboxSession", IntentUtilities.detachSessionName(link));
        // Handing the intent to the running controller reuses the same activity object, so main
        // and its findViewById calls now show the thread.
        controller.newIntent(link);
        // The check runs through await rather than once, so the title may be set after newIntent
        // returns.
        jobs.await("thread titled by its sender", () -> "Bob".equals(main.getTitle().toString()));
        ViewGroup mails = (ViewGroup) main.findViewById(R.id.thread_mail_container);
        assertEquals("Quarterly plan", text(mails, R.id.thread_mail_subject_tv));
        assertEquals("Numbers are up", text(mails, R.id.thread_mail_body_tv));
        assertEquals("plan.txt", text(mails, R.id.attachment_title));
        // The read flag is checked on the conversation's last message, which thread() loads from
        // the session by the link's id.
        assertTrue(((MailMessage) thread(session, link).getLastMessage()).isRead);

        // The screen is paused and the UI idled before the second mail arrives, so that mail comes
        // in while the main screen is in the background.
        controller.pause();
        jobs.ui.idle();
        // The sender is given as "Name <address>", and the title awaited below is just "Carol";
        // null means the mail has no attachment.
        jobs.deliver("Carol <carol@mail.example>", "Offsite", "Friday, 10 am.", null);
        jobs.syncInbox();
        // getSavedIntent unwraps the PendingIntent of the latest notification into the Intent it
        // would start.
        link = shadowOf(jobs.notification().contentIntent).getSavedIntent();
        assertEquals(AccountUtils.VIEW_SOURCE_NOTIFICATION, IntentUtilities.detachViewSource(link.getData()));
        // The screen is resumed before the notification's link is delivered, the same order a user
        // would follow by tapping the notification.
        controller.resume();
        controller.newIntent(link);
        jobs.await("thread of the notification", () -> "Carol".equals(main.getTitle().toString()));
        // The container is looked up again, because the screen now shows a different thread.
        ViewGroup offsite = (ViewGroup) main.findViewById(R.id.thread_mail_container);
        jobs.await("mail of the notification", () -> "Friday, 10 am.".equals(text(offsite, R.id.thread_mail_body_tv)));
    }

    /** The conversation the main screen has woken for the link. */
    private static Conversation thread(TeamSession session, Intent link) {
        // The link's last path segment is parsed as the conversation id, and a non-numeric segment
        // throws NumberFormatException. toBlocking().single() waits for the lookup and fails
        // unless exactly one conversation is emitted.
        return session.conversationManager().getConversation(
                Long.parseLong(link.getData().getLastPathSegment()), PinableTargetType.MailThread).toBlocking().single();
    }

    private static String text(ViewGroup mails, int id) {
        TextView view = (TextView) mails.findViewById(id);
        // Returns null when the view is absent, so a check such as "x".equals(text(...)) is false
        // and an await keeps polling until the view appears.
        return view == null ? null : view.getText().toString();
    }
}
