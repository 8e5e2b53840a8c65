/*
 * Tests one mailbox's life through the mail core against GreenMail, with a MailTestServer created
 * before the test and stopped after it. The test checks the account, first for receiving and then
 * for sending, while two listeners are registered. It then delivers a mail with an attachment,
 * starts the mailbox and reads the inbox, and lets a reply join the thread. Next it sets the read
 * and starred flags and checks them on the server, and downloads the attachment to a file. At the
 * end it deletes the thread locally and on the server. server.await is the single way the test
 * waits: it blocks until a notification matches a predicate.
 */
package com.valnonix.slim.mail.core;

import static com.valnonix.slim.mail.core.MailTestServer.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.valnonix.slim.mail.core.listeners.CheckAccountNotificationListener;
import com.valnonix.slim.mail.core.notifications.AttachmentNotification;
import com.valnonix.slim.mail.core.notifications.ItemNotification;
import com.valnonix.slim.mail.core.notifications.MailNotification;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * A mailbox through the mail core as the app joins it (MailboxManager, Mailbox, Folder, MailThread, Mail,
 * Attachment, SyncService), against GreenMail. The only test of its class: it looks for the attachment where
 * Attachment.getContentUri() does (see MailTestServer).
 */
@RunWith(RobolectricTestRunner.class)
public class MailCoreTest {

    /**
     * Created per test and stopped in tearDown.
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
    public void checksTheAccountThenReadsFlagsDownloadsAndDeletesADeliveredThread() throws Exception {
        // The returned GreenMail user is used later to deliver mail directly into its inbox and to
        // read that inbox through inboxOf.
        GreenMailUser alice = server.greenMail.setUser("alice@example.com", "alice@example.com", PASSWORD);
        Mailbox mailbox = server.addMailbox("alice@example.com", PASSWORD);
        assertEquals(Mailbox.Type.IMAP, mailbox.getType());

        // Registered from the test's thread, as the setup screens do: one listener leaves in its callback.
        SyncService syncService = SyncService.getInstance();
        // This listener unregisters itself inside its own callback, while another listener
        // registered after it must still be called.
        syncService.registerCheckAccountNotificationListener(new CheckAccountNotificationListener() {
            @Override
            public void handleCheckAccountNotification(ObjectNotification notification) {
                syncService.unregisterCheckAccountNotificationListener(this);
            }
        });
        // The second listener only queues what it receives, so the test can poll for it with a
        // timeout.
        BlockingQueue<ObjectNotification> other = new LinkedBlockingQueue<>();
        CheckAccountNotificationListener otherListener = other::add;
        syncService.registerCheckAccountNotificationListener(otherListener);

        mailbox.asyncCheckAccount(true);
        // With true the notification reports the receive command; with false, below, it reports
        // the send command.
        ObjectNotification received = server.await(n -> n.getType() == ObjectNotification.CheckAccount);
        assertEquals(ObjectNotification.CommandType_CheckAccount_Recv, received.getCommandType());
        // poll returns null after 15 seconds, so a non-null result shows the notification reached
        // the listener registered after the one that left.
        assertNotNull("the listener after one that left got nothing", other.poll(15, TimeUnit.SECONDS));
        mailbox.asyncCheckAccount(false);
        ObjectNotification sent = server.await(
                n -> n.getCommandType() == ObjectNotification.CommandType_CheckAccount_Send);
        assertEquals(ObjectNotification.CheckAccount, sent.getType());
        assertEquals(ObjectNotification.ErrorNone, sent.getError());
        // Unregistered here so the later notifications are not queued for a listener nobody reads.
        syncService.unregisterCheckAccountNotificationListener(otherListener);

        // Delivered before start, so the first mail retrieval already finds this message.
        deliver(alice, "Quarterly plan", "<p>Numbers are <b>up</b></p>", "plan.txt", "q3: 42");
        mailbox.startWithArgs(true, 120, 20);
        // Folder_Add comes as an ItemNotification, whose items are folder client ids; the first
        // one is the inbox.
        ItemNotification added = (ItemNotification) server.await(n -> n.getType() == ObjectNotification.Folder_Add);
        Folder inbox = mailbox.getFolder(added.getItems().get(0));
        int inboxId = inbox.getClientId();
        assertEquals(Folder.DefaultInbox, inbox.getType());
        assertEquals(inboxId, mailbox.queryFolderId(Folder.DefaultInbox));
        // Only the inbox exists at this point, so getFolders(false) returns one folder.
        assertEquals(1, mailbox.getFolders(false).size());

        // The returned identifier is matched against the MailNotification, whose items are the
        // retrieved mails.
        int identifier = inbox.asyncRetrieveMails(10, false);
        MailNotification fetched = (MailNotification) server.await(n -> n.getIdentifier() == identifier);
        assertEquals(1, fetched.getItems().size());
        List<MailThreadInfo> infos = mailbox.getThreadInfosByFolderId(inboxId);
        assertEquals(1, infos.size());
        MailThread thread = mailbox.getThread(infos.get(0).getThreadId());
        assertEquals("Quarterly plan", thread.getSubject());
        // The snippet is the HTML body without its tags: "<p>Numbers are <b>up</b></p>" becomes
        // "Numbers are up".
        assertEquals("Numbers are up", thread.getSnippet());
        assertEquals("bob@example.com", thread.getRecipients(Recipient.Type.From).get(0).getEmail());
        // The mails are keyed by id in a SparseArray; valueAt(0) takes the one with the lowest
        // key, the only mail here.
        SparseArray<Mail> mails = thread.loadMails(inboxId);
        Mail mail = mails.valueAt(0);
        assertEquals("Bob <bob@example.com>", mail.getFrom());
        assertEquals(Mail.BodyType.HTML, mail.getBodyType());
        assertTrue(mail.getBody().contains("<b>up</b>"));
        // The body type is passed as the enum's ordinal, and the reply is matched by the returned
        // identifier.
        int bodyId = mail.asyncRetrieveBody(Mail.BodyType.HTML.ordinal());
        assertEquals(ObjectNotification.Body_Sync, server.await(n -> n.getIdentifier() == bodyId).getType());

        // The reply has a "Re:" subject and no To header; the checks below expect it to join the
        // existing thread.
        MimeMessage reply = new MimeMessage(Session.getInstance(new Properties()));
        reply.setFrom("Bob <bob@example.com>");
        reply.setSubject("Re: Quarterly plan");
        reply.setText("And costs are down.");
        alice.deliver(reply);
        // sync makes the inbox fetch the reply, which arrives as a Mail_Add notification.
        inbox.sync();
        MailNotification arrived = (MailNotification) server.await(n -> n.getType() == ObjectNotification.Mail_Add);
        assertEquals(thread.getClientId(), arrived.getItems().get(0).getThreadId());
        // The thread now counts both mails, and its snippet comes from the newer mail.
        assertEquals(2, thread.getMailCount(inboxId));
        assertEquals("And costs are down.", thread.getSnippet());

        assertFalse(thread.isRead(inboxId));
        // Both flags are set before either notification is awaited, and the two waits then take
        // them in turn.
        thread.setRead(true, inboxId);
        thread.setStarred(true, inboxId);
        server.await(n -> n.getType() == ObjectNotification.ReadMail);
        server.await(n -> n.getType() == ObjectNotification.StarMail);
        assertTrue(thread.isRead(inboxId));
        assertTrue(thread.isStarred(inboxId));
        // Every message in the server's inbox must carry both SEEN and FLAGGED, so the flags
        // reached the server and not only the local store.
        for (StoredMessage stored : inboxOf(alice)) {
            assertTrue(stored.getFlags().contains(Flags.Flag.SEEN));
            assertTrue(stored.getFlags().contains(Flags.Flag.FLAGGED));
        }

        // There is exactly one attachment in the whole mailbox, the plan.txt from the first mail.
        List<Integer> attachmentIds = mailbox.getAttachmentIds();
        assertEquals(1, attachmentIds.size());
        Attachment attachment = mailbox.getAttachment(attachmentIds.get(0));
        assertEquals("plan.txt", attachment.getName());
        assertFalse(attachment.isDownloadFinished());
        attachment.asyncRetrieve();
        AttachmentNotification download = (AttachmentNotification) server.await(
                n -> n.getType() == ObjectNotification.Attachment_Sync);
        assertTrue(download.isFinished());
        assertEquals(attachment.getClientId(), download.getClientId());
        // The attachment is looked up again after the download, so the content URI comes from the
        // stored, finished record; its path names a file "<clientId>.att".
        File file = new File(mailbox.getAttachment(attachment.getClientId()).getContentUri().getPath());
        assertEquals(attachment.getClientId() + ".att", file.getName());
        // The file's bytes, decoded as UTF-8, must equal the attachment content that was
        // delivered.
        assertEquals("q3: 42", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        thread.delete(inboxId);
        MailNotification deleted = (MailNotification) server.await(n -> n.getType() == ObjectNotification.Mail_Delete);
        // One Mail_Delete notification covers both mails of the thread.
        assertEquals(2, deleted.getItems().size());
        assertEquals(0, thread.getMailCount(inboxId));
        assertNull(mailbox.getThread(thread.getClientId()));
        // The server's inbox is empty too, so the deletion reached GreenMail.
        assertTrue(inboxOf(alice).isEmpty());
    }

    /**
     * Builds a multipart mail from Bob, with an HTML first part and a text/plain attachment, and
     * delivers it straight into the user's store.
     */
    private static void deliver(GreenMailUser user, String subject, String html, String fileName, String content)
            throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("Bob <bob@example.com>");
        message.setRecipients(MimeMessage.RecipientType.TO, user.getEmail());
        message.setSubject(subject);
        Multipart multipart = GreenMailUtil.createMultipartWithAttachment(html,
                content.getBytes(StandardCharsets.UTF_8), "text/plain", fileName, "");
        // Part 0 is set again with an explicit text/html type and UTF-8 charset, so the body is
        // read as HTML, as the BodyType.HTML check expects.
        multipart.getBodyPart(0).setContent(html, "text/html; charset=UTF-8");
        message.setContent(multipart);
        // saveChanges updates the MIME headers to match the new content before delivery.
        message.saveChanges();
        user.deliver(message);
    }

    private List<StoredMessage> inboxOf(GreenMailUser user) throws Exception {
        // Reads GreenMail's own stored inbox for the user, not through IMAP, so the checks see the
        // server's state directly.
        return server.greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
    }
}
