/*
 * Signs Ann in with her mailbox, delivers one incoming mail and waits for it in SlimBox. It then
 * opens the compose screen with the floating button, fills in the recipient, subject and body, and
 * sends through the menu. Finally it reads the sent mail back from GreenMail.
 */
package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.mail.compose.ComposeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * A mail written on the compose screen that SlimBox's compose button opens, sent, and received by the mail server.
 */
@RunWith(RobolectricTestRunner.class)
public class MailComposeJobTest {
    /**
     * A new instance per test, so each test has its own GreenMail and session.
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
    public void composesAndSendsAMailTheServerReceives() throws Exception {
        jobs.signInWithTeam(true);
        // A null file name produces a plain-text mail with no attachment.
        jobs.deliver(MailJobs.BOB, "Quarterly plan", "Numbers are up", null);
        SlimActivity main = jobs.openMain().get();
        // Waiting for this row ensures the mailbox is working before composing.
        jobs.row((ViewGroup) main.findViewById(R.id.slim_box_message_list), "Quarterly plan");

        main.findViewById(R.id.compose_email_fab).performClick();
        jobs.ui.idle();
        // Builds the activity that the floating button's click launched.
        ComposeActivity compose = jobs.ui.open(UiTestHost.launched(main));
        ((EditText) compose.findViewById(R.id.compose_to)).setText("Dave <dave@mail.example>, ");
        ((EditText) compose.findViewById(R.id.compose_subject)).setText("Lunch?");
        ((EditText) compose.findViewById(R.id.compose_body)).setText("Noon at the usual place.");
        // The send handler finishes the compose screen, which is what the following wait polls
        // for.
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        jobs.await("mail sent", compose::isFinishing);
        assertEquals(compose.getString(R.string.compose_sent), ShadowToast.getTextOfLatestToast());

        // After the mail delivered to Ann.
        assertTrue(jobs.greenMail.waitForIncomingEmail(5000, 2));
        // Index 1 because waitForIncomingEmail counted two mails, and the first one is Bob's mail
        // delivered earlier.
        MimeMessage received = jobs.greenMail.getReceivedMessages()[1];
        assertEquals("Lunch?", received.getSubject());
        assertEquals(MailJobs.ADDRESS, ((InternetAddress) received.getFrom()[0]).getAddress());
        // The trailing ", " in the To field still leaves a single recipient, and that recipient
        // keeps its display name.
        assertEquals("Dave <dave@mail.example>", received.getAllRecipients()[0].toString());
        assertEquals("Noon at the usual place.", GreenMailUtil.getBody(received));
    }
}
