/*
 * Tests the mail core against GreenMail through a MailTestServer that is created before each test
 * and stopped after it. Its await blocks until an ObjectNotification matches the given predicate
 * and returns that notification. One test starts a mailbox, saves a draft, sends it by the draft's
 * id, and checks GreenMail's received message and that the draft is removed. The other test
 * creates a mailbox with a password the server does not hold and expects the receive-side check to
 * report an authentication error.
 */
package com.valnonix.slim.mail.core;

import static com.valnonix.slim.mail.core.MailTestServer.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import jakarta.mail.internet.MimeMessage;

/**
 * Sending a draft by SMTP, and the account check refusing a wrong password, against GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCoreSendTest {

    /**
     * Created per test and stopped in tearDown, so each test starts with an empty GreenMail.
     */
    private MailTestServer server;

    @Before
    public void setUp() {
        server = new MailTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sendsADraftThatTheServerReceives() throws Exception {
        // The server user's login is the same as its address; addMailbox uses that address with
        // the given password.
        server.greenMail.setUser("carol@example.com", "carol@example.com", PASSWORD);
        Mailbox mailbox = server.addMailbox("carol@example.com", PASSWORD);
        mailbox.startWithArgs(true, 120, 20);
        // The test waits for the first Folder_Add after start before it saves any draft.
        server.await(n -> n.getType() == ObjectNotification.Folder_Add);

        // As ComposeActivity sends: save a draft, then send it by its id.
        Mail mail = new Mail();
        mail.setSubject("Lunch?");
        mail.setBody("Noon at the usual place.");
        mail.setBodyType(Mail.BodyType.PlainText);
        ArrayList<Recipient> recipients = new ArrayList<>();
        recipients.add(new Recipient(Recipient.Type.To, "dave@example.com", "Dave"));
        mail.setRecipients(recipients);
        // saveToDraft returns the draft's client id, which is later used for getMail and sendMail.
        int draftId = mailbox.saveToDraft(mail);
        server.await(n -> n.getType() == ObjectNotification.Mail_Add);
        assertTrue(mailbox.getMail(draftId).isDraft());
        assertEquals(Folder.DefaultDrafts, mailbox.getFolder(mailbox.getMail(draftId).getFolderId()).getType());

        // The returned value is a request identifier, and the notification for that send carries
        // the same identifier.
        int sendId = mailbox.sendMail(draftId);
        // The match is by identifier, not by type, so other notifications arriving meanwhile are
        // skipped; its type must then be SendMail.
        assertEquals(ObjectNotification.SendMail, server.await(n -> n.getIdentifier() == sendId).getType());
        // Waits up to 5000 ms for one message and returns false on timeout.
        assertTrue(server.greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage message = server.greenMail.getReceivedMessages()[0];
        assertEquals("Lunch?", message.getSubject());
        assertEquals("Dave <dave@example.com>", message.getAllRecipients()[0].toString());
        assertEquals("Noon at the usual place.", GreenMailUtil.getBody(message));
        // After the send the draft no longer exists under its id.
        assertNull(mailbox.getMail(draftId));
    }

    @Test
    public void aWrongPasswordIsRefusedByTheCheck() throws Exception {
        server.greenMail.setUser("erin@example.com", "erin@example.com", PASSWORD);
        // The server holds PASSWORD while the mailbox gets a different one, so only the check can
        // fail.
        Mailbox mailbox = server.addMailbox("erin@example.com", "not-" + PASSWORD);

        // true selects the receive-side check, as the CommandType_CheckAccount_Recv expected below
        // shows.
        int identifier = mailbox.asyncCheckAccount(true);
        ObjectNotification refused = server.await(n -> n.getIdentifier() == identifier);
        assertEquals(ObjectNotification.Error, refused.getType());
        assertEquals(ObjectNotification.CommandType_CheckAccount_Recv, refused.getCommandType());
        assertEquals(ObjectNotification.ErrorAuthentication, refused.getError());
    }
}
