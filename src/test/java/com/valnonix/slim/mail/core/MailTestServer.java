/*
 * Starts a GreenMail SMTP and IMAP server and the mail core, then registers one object as every
 * kind of SyncService listener, so each notification lands in a single queue in the order it
 * arrives. A test builds it, points a mailbox at the server with addMailbox, triggers work, then
 * blocks in await until a notification matching its predicate turns up. The listener callbacks
 * fill the queue and await empties it. Notifications that await passes over are lost. stop undoes
 * the six registrations and then shuts the server down.
 */
package com.valnonix.slim.mail.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valnonix.slim.mail.core.listeners.CheckAccountNotificationListener;
import com.valnonix.slim.mail.core.listeners.RetrieveAttachmentNotificationListener;
import com.valnonix.slim.mail.core.listeners.RetrieveBodyNotificationListener;
import com.valnonix.slim.mail.core.listeners.SendMailNotificationListener;
import com.valnonix.slim.mail.core.listeners.SyncFolderNotificationListener;
import com.valnonix.slim.mail.core.listeners.SyncMailNotificationListener;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * GreenMail (SMTP and IMAP on 127.0.0.1, free ports) for the mail core started as MailCore.start does it, and every
 * notification SyncService hands its listeners, in the order they come.
 *
 * SlimMail keeps the root dir of the first start in a JVM, while Robolectric gives each test its own data dir:
 * a test that looks for downloaded attachments where Attachment.getContentUri() does must be the first of its JVM.
 */
class MailTestServer implements CheckAccountNotificationListener, SyncFolderNotificationListener,
        SyncMailNotificationListener, RetrieveBodyNotificationListener, RetrieveAttachmentNotificationListener,
        SendMailNotificationListener {

    static final String PASSWORD = "secret";
    /**
     * This is the total time one await call may spend across all its polls, not a limit per poll.
     * When it runs out, the test fails.
     */
    private static final long TIMEOUT_MS = 15000;

    /**
     * dynamicPort picks free ports, so addMailbox reads the real IMAP and SMTP ports back from the
     * started servers instead of assuming fixed ones.
     */
    final GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
    /**
     * The queue is unbounded and thread-safe, because the callbacks may add from a dispatch thread
     * while the test thread polls. Only await ever removes entries.
     */
    private final BlockingQueue<ObjectNotification> notifications = new LinkedBlockingQueue<>();

    MailTestServer() {
        // The server is started first, so it is already listening before any mailbox can be
        // pointed at it.
        greenMail.start();
        MailCore.getInstance().start(RuntimeEnvironment.getApplication());
        SyncService syncService = SyncService.getInstance();
        // The same object is registered for all six kinds, so the order in the queue is the order
        // of dispatch across all kinds.
        syncService.registerCheckAccountNotificationListener(this);
        syncService.registerFolderNotificationListener(this);
        syncService.registerMailNotificationListener(this);
        syncService.registerBodyNotificationListener(this);
        syncService.registerAttachmentNotificationListener(this);
        syncService.registerSendMailNotificationListener(this);
    }

    void stop() {
        SyncService syncService = SyncService.getInstance();
        // These six calls match the six registrations made in the constructor.
        syncService.unregisterCheckAccountNotificationListener(this);
        syncService.unregisterFolderNotificationListener(this);
        syncService.unregisterMailNotificationListener(this);
        syncService.unregisterBodyNotificationListener(this);
        syncService.unregisterAttachmentNotificationListener(this);
        syncService.unregisterSendMailNotificationListener(this);
        greenMail.stop();
    }

    /**
     * As the setup screens do it: add by address, then fill in and update the mailbox the manager returns.
     */
    Mailbox addMailbox(String address, String password) {
        MailboxManager manager = MailboxManager.getInstance();
        Mailbox mailbox = new Mailbox();
        mailbox.setMailbox(address);
        manager.addMailbox(mailbox);
        // The mailbox is fetched again by address instead of reusing the local object.
        // assertNotNull fails the test right here if the add did not store it.
        mailbox = manager.getMailboxByName(address);
        assertNotNull(mailbox);
        mailbox.setPassword(password);
        mailbox.setReceiveServer("127.0.0.1");
        mailbox.setReceivePort(greenMail.getImap().getPort());
        mailbox.setReceiveConnectionType(Mailbox.ConnectionType.Clear);
        mailbox.setSendServer("127.0.0.1");
        mailbox.setSendPort(greenMail.getSmtp().getPort());
        mailbox.setSendConnectionType(Mailbox.ConnectionType.Clear);
        manager.updateMailbox(mailbox);
        // The mailbox is read back after the update, so start runs on the values as stored.
        mailbox = manager.getMailboxByName(address);
        mailbox.start();
        return mailbox;
    }

    /**
     * The first notification from now on that is wanted; the others are dropped.
     */
    ObjectNotification await(Predicate<ObjectNotification> wanted) throws InterruptedException {
        // left is recomputed from one fixed deadline after each poll, so dropped notifications use
        // up the 15000 ms instead of restarting it. For example, an unwanted one at 4000 ms leaves
        // about 11000 ms for the next poll.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        for (long left = TIMEOUT_MS; left > 0; left = deadline - System.currentTimeMillis()) {
            // poll gives null when its wait runs out, and the loop then ends once left is 0 or
            // below.
            ObjectNotification notification = notifications.poll(left, TimeUnit.MILLISECONDS);
            if (notification != null && wanted.test(notification)) {
                return notification;
            }
        }
        // fail throws an AssertionError, so the null return after it is never reached.
        fail("no such notification in " + TIMEOUT_MS + " ms");
        return null;
    }

    @Override
    public void handleCheckAccountNotification(ObjectNotification notification) {
        // This runs on whatever thread SyncService dispatches from. add never blocks on an
        // unbounded queue.
        notifications.add(notification);
    }

    @Override
    public void handleSyncFolderNotification(ObjectNotification notification) {
        notifications.add(notification);
    }

    @Override
    public void handleSyncMailNotification(ObjectNotification notification) {
        notifications.add(notification);
    }

    @Override
    public void handleRetrieveBodyNotification(ObjectNotification notification) {
        notifications.add(notification);
    }

    @Override
    public void handleRetrieveAttachmentNotification(ObjectNotification notification) {
        notifications.add(notification);
    }

    @Override
    public void handleSendMailNotification(ObjectNotification notification) {
        notifications.add(notification);
    }
}
