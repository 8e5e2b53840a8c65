package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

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
 * from the conversation the mail session wakes for it. The first commit has no screen that lists a thread's mails
 * (the conversation screen's rows are IM messages with an IM sender), so the mail is read from that conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class MailThreadJobTest {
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
        TeamSession session = jobs.signInWithTeam(true);
        jobs.deliver(MailJobs.BOB, "Quarterly plan", "Numbers are up", null);
        ActivityController<SlimActivity> controller = jobs.openMain();
        SlimActivity main = controller.get();
        ViewGroup slimBox = (ViewGroup) main.findViewById(R.id.slim_box_message_list);
        jobs.tap(slimBox, jobs.row(slimBox, "Quarterly plan"));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(PinableTargetType.MailThread, IntentUtilities.detachTargetType(link));
        assertEquals("MailboxSession", IntentUtilities.detachSessionName(link));
        controller.newIntent(link);
        jobs.await("thread titled by its sender", () -> "Bob".equals(main.getTitle().toString()));
        MailMessage mail = lastMail(session, link);
        assertEquals("Quarterly plan", mail.subject);
        assertEquals("Numbers are up", mail.snippet);

        controller.pause();
        jobs.ui.idle();
        jobs.deliver("Carol <carol@mail.example>", "Offsite", "Friday, 10 am.", null);
        jobs.syncInbox();
        link = shadowOf(jobs.notification().contentIntent).getSavedIntent();
        assertEquals(AccountUtils.VIEW_SOURCE_NOTIFICATION, IntentUtilities.detachViewSource(link.getData()));
        controller.resume();
        controller.newIntent(link);
        jobs.await("thread of the notification", () -> "Carol".equals(main.getTitle().toString()));
        assertEquals("Friday, 10 am.", lastMail(session, link).snippet);
    }

    /** The thread's newest mail, from the conversation the main screen has woken for the link. */
    private static MailMessage lastMail(TeamSession session, Intent link) {
        Conversation thread = session.conversationManager().getConversation(
                Long.parseLong(link.getData().getLastPathSegment()), PinableTargetType.MailThread).toBlocking().single();
        return (MailMessage) thread.getLastMessage();
    }
}
