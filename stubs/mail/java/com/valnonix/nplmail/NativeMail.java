// Stands in for the native mail engine libNplMail (C++, no registry serves it): libNplMail.so built from
// stubs/mail/c/nplmail.c forwards each native method of com.valnonix.slim.mail.core that the app calls to the static
// method of the same name here, with `this` first. The work is done with Jakarta Mail (angus-mail) against the
// mailbox's IMAP and SMTP servers. Mailboxes, folders, mails and attachments are kept under the root dir that
// SlimMail passes (state.ser, attachs/<id>.att); notifications go back through SyncService's own dispatch, one for
// each async id, after the call has returned.
package com.valnonix.nplmail;

import com.google.common.io.ByteStreams;
import com.valnonix.slim.mail.core.Attachment;
import com.valnonix.slim.mail.core.Folder;
import com.valnonix.slim.mail.core.Mail;
import com.valnonix.slim.mail.core.MailThread;
import com.valnonix.slim.mail.core.MailThreadInfo;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.Recipient;
import com.valnonix.slim.mail.core.SlimMail;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.notifications.AttachmentNotification;
import com.valnonix.slim.mail.core.notifications.BodyNotification;
import com.valnonix.slim.mail.core.notifications.ErrorNotification;
import com.valnonix.slim.mail.core.notifications.ItemNotification;
import com.valnonix.slim.mail.core.notifications.MailNotification;
import com.valnonix.slim.mail.core.notifications.MailNotificationItem;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.valnonix.slim.mail.core.notifications.SendMailNotification;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

@SuppressWarnings("unused")
public final class NativeMail {

    static final Logger logger = LoggerFactory.getLogger("NplMail");

    /**
     * Async results are held back this long, so the caller has subscribed to the id it got back before the
     * notification arrives (MailChannel filters on the id only after the call returns).
     */
    private static final long EMIT_DELAY_MS = 50;
    private static final int TIMEOUT_MS = 20000;
    private static final int FIRST_SYNC_COUNT = 20;
    private static final int SNIPPET_SIZE = 200;
    private static final Pattern MESSAGE_ID = Pattern.compile("<[^>]+>");
    private static final Pattern REPLY_PREFIX = Pattern.compile("^\\s*((re|fw|fwd|回复|转发)\\s*[:：]\\s*)+",
            Pattern.CASE_INSENSITIVE);

    /**
     * Every server round trip runs here, one at a time, in the order asked.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NplMail");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger asyncIds = new AtomicInteger();
    private static final Map<Integer, ScheduledFuture<?>> polls = new HashMap<>();
    private static final Map<Integer, Integer> firstSyncCounts = new HashMap<>();

    private static SyncService syncService;
    private static File rootDir;
    private static State state = new State();

    private NativeMail() {
    }

    // ---------------------------------------------------------------------------------------------- SyncService

    public static synchronized int Initialize(SyncService self) {
        syncService = self;
        return 0;
    }

    public static synchronized int Finalize(SyncService self) {
        for (ScheduledFuture<?> poll : polls.values()) {
            poll.cancel(false);
        }
        polls.clear();
        return 0;
    }

    // ---------------------------------------------------------------------------------------------- SlimMail

    public static synchronized int Initialize(SlimMail self, String rootDirPath) {
        rootDir = new File(rootDirPath);
        attachmentDir().mkdirs();
        state = load();
        return 0;
    }

    /**
     * The engine logs through slf4j; the file path is only noted.
     */
    public static int InitLog(SlimMail self, String path) {
        logger.info("NplMail log requested at {}", path);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------- MailboxManager

    public static synchronized Mailbox getMailboxById(MailboxManager self, int id) {
        Map<String, Object> values = state.mailboxes.get(id);
        return values == null ? null : fill(new Mailbox(), values);
    }

    /**
     * Callers pass the address, so the address matches as well as the login name.
     */
    public static synchronized Mailbox getMailboxByName(MailboxManager self, String name) {
        for (Map<String, Object> values : state.mailboxes.values()) {
            if (name != null && (name.equalsIgnoreCase((String) values.get("mailbox"))
                    || name.equalsIgnoreCase((String) values.get("login_name")))) {
                return fill(new Mailbox(), values);
            }
        }
        return null;
    }

    /**
     * Assigns the client id (on the passed object too); the engine speaks IMAP, so an undefined type becomes IMAP,
     * and a mailbox without a name is named by its address, as the setup screens name its profile.
     */
    public static synchronized int addMailbox(MailboxManager self, Mailbox mailbox) {
        int id = state.nextId++;
        mailbox.setClientId(id);
        mailbox.setMailboxId(id);
        if (mailbox.getType() == Mailbox.Type.Undefine) {
            mailbox.setType(Mailbox.Type.IMAP);
        }
        if (mailbox.getName() == null) {
            mailbox.setName(mailbox.getMailbox());
        }
        state.mailboxes.put(id, fieldsOf(mailbox));
        save();
        return id;
    }

    public static synchronized int updateMailbox(MailboxManager self, Mailbox mailbox) {
        if (!state.mailboxes.containsKey(mailbox.getClientId())) {
            return -1;
        }
        state.mailboxes.put(mailbox.getClientId(), fieldsOf(mailbox));
        save();
        return 0;
    }

    public static synchronized int deleteMailbox(MailboxManager self, int id) {
        stopPolling(id);
        clearMails(id);
        state.mailboxes.remove(id);
        save();
        return 0;
    }

    // ---------------------------------------------------------------------------------------------- Mailbox

    /**
     * Each job connects by itself, so there is nothing to open here.
     */
    public static int start(Mailbox self) {
        return 0;
    }

    /**
     * Fetches the folder hierarchy (Folder_Add / Folder_Delete), then syncs the inbox every interval seconds; a
     * folder synced for the first time gets its newest firstSyncCount mails.
     */
    public static synchronized int startWithArgs(Mailbox self, boolean popAccount, int interval, int firstSyncCount) {
        final int mailboxId = self.getClientId();
        stopPolling(mailboxId);
        firstSyncCounts.put(mailboxId, firstSyncCount > 0 ? firstSyncCount : FIRST_SYNC_COUNT);
        worker.schedule(() -> post(run(ObjectNotification.CommandType_FetchFolders,
                () -> retrieveFolders(mailboxId)), mailboxId, 0), EMIT_DELAY_MS, TimeUnit.MILLISECONDS);
        if (interval > 0) {
            polls.put(mailboxId, worker.scheduleWithFixedDelay(() -> {
                int inboxId = folderIdOf(mailboxId, Folder.DefaultInbox);
                if (inboxId != 0) {
                    syncMails(mailboxId, inboxId);
                }
            }, interval, interval, TimeUnit.SECONDS));
        }
        return 0;
    }

    public static synchronized int stop(Mailbox self) {
        stopPolling(self.getClientId());
        return 0;
    }

    public static synchronized int queryFolderId(Mailbox self, int folderType) {
        return folderIdOf(self.getClientId(), folderType);
    }

    public static synchronized ArrayList<Folder> getFolders(Mailbox self, boolean synchedOnly) {
        ArrayList<Folder> folders = new ArrayList<>();
        for (Box box : state.folders.values()) {
            if (box.mailboxId == self.getClientId() && (box.synced || !synchedOnly)) {
                folders.add(toFolder(box));
            }
        }
        return folders;
    }

    public static synchronized Folder getFolder(Mailbox self, int id) {
        Box box = state.folders.get(id);
        return box == null || box.mailboxId != self.getClientId() ? null : toFolder(box);
    }

    public static synchronized MailThread getThread(Mailbox self, int id) {
        return toThread(threadMails(self.getClientId(), id, 0));
    }

    /**
     * The attachments of all the mailbox's mails, inline images left out.
     */
    public static synchronized ArrayList<Integer> getAttachmentIds(Mailbox self) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Msg msg : mailsOf(self.getClientId())) {
            for (int partId : msg.parts) {
                if (!state.parts.get(partId).inline) {
                    ids.add(partId);
                }
            }
        }
        return ids;
    }

    public static synchronized Mail getMail(Mailbox self, int id) {
        Msg msg = state.mails.get(id);
        return msg == null ? null : toMail(msg);
    }

    public static synchronized Attachment getAttachment(Mailbox self, int id) {
        Part part = state.parts.get(id);
        return part == null ? null : toAttachment(part);
    }

    public static synchronized ArrayList<MailThreadInfo> getThreadInfosByFolderId(Mailbox self, int folderId) {
        return threadInfos(folderId);
    }

    /**
     * Sends a local mail (a draft as a rule) by SMTP; answered by SendMail.
     */
    public static int sendMail(Mailbox self, int mailId) {
        return async(self.getClientId(), ObjectNotification.CommandType_SendMail, () -> send(mailId));
    }

    /**
     * Keeps the mail (subject, body, recipients) as a new draft and returns its id; the copy in the server's Drafts
     * folder follows (Mail_Add).
     */
    public static synchronized int saveToDraft(Mailbox self, Mail mail) {
        final int mailboxId = self.getClientId();
        Mailbox account = account(mailboxId);
        Msg draft = new Msg();
        draft.id = state.nextId++;
        draft.mailboxId = mailboxId;
        draft.folderId = folderIdOf(mailboxId, Folder.DefaultDrafts);
        draft.subject = mail.getSubject();
        draft.body = (String) get(mail, "body");
        draft.html = mail.getBodyType() == Mail.BodyType.HTML;
        draft.snippet = snippet(draft.body, draft.html);
        draft.flags = Mail.FLAG_MASK_DRAFT | Mail.FLAG_MASK_SEEN;
        draft.status = Mail.STATUS_DRAFT;
        draft.sent = draft.received = System.currentTimeMillis() / 1000L;
        draft.addresses.add(new Addr(Recipient.Type.From, account.getMailbox(), account.getName()));
        @SuppressWarnings("unchecked")
        List<Recipient> recipients = (List<Recipient>) get(mail, "recipients");
        for (Recipient recipient : recipients != null ? recipients : Collections.<Recipient>emptyList()) {
            draft.addresses.add(new Addr(recipient.getType(), recipient.getEmail(), recipient.getDisplayName()));
        }
        draft.threadId = threadOf(draft, null, null);
        state.mails.put(draft.id, draft);
        save();
        final int draftId = draft.id;
        worker.schedule(() -> post(run(ObjectNotification.CommandType_UpdateMail, () -> uploadDraft(draftId)),
                mailboxId, 0), EMIT_DELAY_MS, TimeUnit.MILLISECONDS);
        return draftId;
    }

    /**
     * true checks the receive side (IMAP login, command 1), false the send side (SMTP login, command 2); answered
     * by CheckAccount or by an Error of that command.
     */
    public static int asyncCheckAccount(Mailbox self, boolean receive) {
        final int command = receive ? ObjectNotification.CommandType_CheckAccount_Recv
                : ObjectNotification.CommandType_CheckAccount_Send;
        final int mailboxId = self.getClientId();
        return async(mailboxId, command, () -> {
            Mailbox account = account(mailboxId);
            if (receive) {
                connect(account).close();
            } else {
                Session session = session(account, false);
                Transport transport = session.getTransport();
                transport.connect(account.getSendServer(), port(account.getSendPort()), login(account),
                        account.getPassword());
                transport.close();
            }
            return with(new ObjectNotification(), "type", ObjectNotification.CheckAccount, "command_type", command);
        });
    }

    // ---------------------------------------------------------------------------------------------- Folder

    public static synchronized ArrayList<MailThreadInfo> getThreadInfos(Folder self) {
        return threadInfos(self.getClientId());
    }

    /**
     * The newest count mails above those held, or with more the count below them; always answered by one Mail_Add
     * (with no items when there is nothing to fetch) or an Error.
     */
    public static int asyncRetrieveMails(Folder self, int count, boolean more) {
        final int folderId = self.getClientId();
        return async(self.getMailboxId(), ObjectNotification.CommandType_FetchMails,
                () -> retrieveMails(folderId, count, more, false));
    }

    /**
     * New mails (Mail_Add), mails gone from the server (Mail_Delete) and flag changes (Mail_Update), each sent only
     * when there is one.
     */
    public static int sync(Folder self) {
        final int mailboxId = self.getMailboxId();
        final int folderId = self.getClientId();
        worker.schedule(() -> syncMails(mailboxId, folderId), EMIT_DELAY_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------- MailThread

    public static synchronized int nativeGetMailCount(MailThread self, int folderId) {
        return threadMails(self.getMailboxId(), self.getClientId(), folderId).size();
    }

    public static synchronized int nativeGetUnreadMailCount(MailThread self, int folderId) {
        int count = 0;
        for (Msg msg : threadMails(self.getMailboxId(), self.getClientId(), folderId)) {
            count += (msg.flags & Mail.FLAG_MASK_SEEN) == 0 ? 1 : 0;
        }
        return count;
    }

    public static synchronized int nativeGetStarredMailCount(MailThread self, int folderId) {
        int count = 0;
        for (Msg msg : threadMails(self.getMailboxId(), self.getClientId(), folderId)) {
            count += (msg.flags & (Mail.FLAG_MASK_FLAGGED | Mail.FLAG_MASK_STAR)) != 0 ? 1 : 0;
        }
        return count;
    }

    public static synchronized int nativeGetAttachmentCount(MailThread self, int folderId) {
        int count = 0;
        for (Msg msg : threadMails(self.getMailboxId(), self.getClientId(), folderId)) {
            for (int partId : msg.parts) {
                count += state.parts.get(partId).inline ? 0 : 1;
            }
        }
        return count;
    }

    public static synchronized ArrayList<Recipient> nativeGetLastMailRecipients(MailThread self, int recipientType) {
        ArrayList<Recipient> recipients = new ArrayList<>();
        Msg last = last(threadMails(self.getMailboxId(), self.getClientId(), 0));
        if (last != null) {
            for (Addr addr : last.addresses) {
                if (addr.type == recipientType) {
                    recipients.add(toRecipient(last, addr));
                }
            }
        }
        return recipients;
    }

    public static synchronized boolean nativeIsDraft(MailThread self) {
        Msg last = last(threadMails(self.getMailboxId(), self.getClientId(), 0));
        return last != null && last.status == Mail.STATUS_DRAFT;
    }

    public static synchronized ArrayList<Integer> nativeGetMailIds(MailThread self, int folderId) {
        return idsOf(threadMails(self.getMailboxId(), self.getClientId(), folderId));
    }

    public static synchronized Mail nativeGetMail(MailThread self, int mailId) {
        Msg msg = state.mails.get(mailId);
        return msg == null ? null : toMail(msg);
    }

    public static synchronized String nativeGetLastMailSnippet(MailThread self, int maxSize) {
        Msg last = last(threadMails(self.getMailboxId(), self.getClientId(), 0));
        String snippet = last == null || last.snippet == null ? "" : last.snippet;
        return snippet.length() > maxSize ? snippet.substring(0, maxSize) : snippet;
    }

    public static int nativeSetStar(MailThread self, boolean starred, int folderId) {
        return setFlag(self, folderId, Flags.Flag.FLAGGED, starred);
    }

    public static int nativeSetRead(MailThread self, boolean read, int folderId) {
        return setFlag(self, folderId, Flags.Flag.SEEN, read);
    }

    /**
     * Moves the thread's mails of the folder to the Trash folder, or deletes them for good when there is none or
     * they are in it (Mail_Delete).
     */
    public static synchronized int nativeAsyncDelete(MailThread self, int folderId) {
        final List<Integer> ids = idsOf(threadMails(self.getMailboxId(), self.getClientId(), folderId));
        return async(self.getMailboxId(), ObjectNotification.CommandType_DeleteMail, () -> delete(ids));
    }

    // ---------------------------------------------------------------------------------------------- Mail

    /**
     * Reads the body again from the server; answered by Body_Sync of the asked body type.
     */
    public static int nativeAsyncRetrieveBody(Mail self, int bodyType) {
        final int mailId = self.getClientId();
        return async(self.getMailboxId(), ObjectNotification.CommandType_FetchBody,
                () -> retrieveBody(mailId, bodyType));
    }

    public static synchronized String nativeGetBody(Mail self) {
        Msg msg = state.mails.get(self.getClientId());
        return msg == null ? null : msg.body;
    }

    public static synchronized boolean nativeIsDraft(Mail self) {
        Msg msg = state.mails.get(self.getClientId());
        return msg != null && msg.status == Mail.STATUS_DRAFT;
    }

    // ---------------------------------------------------------------------------------------------- Attachment

    /**
     * Saves the decoded attachment at attachs/<id>.att; answered by one finished Attachment_Sync.
     */
    public static int asyncRetrieve(Attachment self) {
        final int partId = self.getClientId();
        return async(self.getMailboxId(), ObjectNotification.CommandType_FetchAttachment,
                () -> retrieveAttachment(partId));
    }

    // ---------------------------------------------------------------------------------------------- jobs

    private interface Job {
        ObjectNotification run() throws Exception;
    }

    private static int async(int mailboxId, int command, Job job) {
        final int identifier = asyncIds.incrementAndGet();
        worker.schedule(() -> post(run(command, job), mailboxId, identifier), EMIT_DELAY_MS, TimeUnit.MILLISECONDS);
        return identifier;
    }

    private static ObjectNotification run(int command, Job job) {
        try {
            return job.run();
        } catch (Exception e) {
            logger.warn("command {} failed", command, e);
            int error = e instanceof AuthenticationFailedException ? ObjectNotification.ErrorAuthentication
                    : causedBy(e, SSLException.class) ? ObjectNotification.ErrorCertificate
                    : causedBy(e, IOException.class) ? ObjectNotification.ErrorConnection
                    : command == ObjectNotification.CommandType_SendMail ? ObjectNotification.ErrorSendMessage
                    : ObjectNotification.ErrorNpl;
            return with(new ErrorNotification(), "type", ObjectNotification.Error, "command_type", command,
                    "error", error, "description", String.valueOf(e.getMessage()));
        }
    }

    private static boolean causedBy(Throwable e, Class<? extends Throwable> type) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the notification to SyncService's private handleNativeNotification, as the engine did through JNI.
     */
    private static void post(ObjectNotification notification, int mailboxId, int identifier) {
        if (notification == null || syncService == null) {
            return;
        }
        with(notification, "mailbox_id", mailboxId, "identifier", identifier);
        try {
            Method dispatch = SyncService.class.getDeclaredMethod("handleNativeNotification",
                    ObjectNotification.class);
            dispatch.setAccessible(true);
            dispatch.invoke(syncService, notification);
        } catch (ReflectiveOperationException e) {
            logger.error("can't dispatch notification {}", notification.getType(), e);
        }
    }

    private static void syncMails(int mailboxId, int folderId) {
        post(run(ObjectNotification.CommandType_FetchMails, () -> {
            ObjectNotification added = retrieveMails(folderId, 0, false, true);
            return ((MailNotification) added).getItems().isEmpty() ? null : added;
        }), mailboxId, 0);
    }

    private static ObjectNotification retrieveFolders(int mailboxId) throws MessagingException {
        Mailbox account = account(mailboxId);
        List<jakarta.mail.Folder> remote = new ArrayList<>();
        Store store = connect(account);
        try {
            Collections.addAll(remote, store.getDefaultFolder().list("*"));
            ArrayList<Integer> added = new ArrayList<>();
            ArrayList<Integer> removed = new ArrayList<>();
            synchronized (NativeMail.class) {
                Set<String> paths = new HashSet<>();
                for (jakarta.mail.Folder folder : remote) {
                    paths.add(folder.getFullName());
                    if (findBox(mailboxId, folder.getFullName()) == null) {
                        added.add(addBox(mailboxId, folder).id);
                    }
                }
                for (Box box : new ArrayList<>(state.folders.values())) {
                    if (box.mailboxId == mailboxId && !paths.contains(box.path)) {
                        removed.add(box.id);
                        removeBox(box);
                    }
                }
                save();
            }
            if (!removed.isEmpty()) {
                post(with(new ItemNotification(), "type", ObjectNotification.Folder_Delete,
                        "command_type", ObjectNotification.CommandType_FetchFolders, "items", removed), mailboxId, 0);
            }
            return added.isEmpty() ? null : with(new ItemNotification(), "type", ObjectNotification.Folder_Add,
                    "command_type", ObjectNotification.CommandType_FetchFolders, "items", added);
        } finally {
            store.close();
        }
    }

    /**
     * Fetches the mails that the local copy lacks: the newest count (all when count is 0) above those held, or with
     * older the count below them. full also drops mails gone from the server and reads flag changes, and sends
     * those notifications itself; the Mail_Add of the fetched mails is returned.
     */
    private static ObjectNotification retrieveMails(int folderId, int count, boolean older, boolean full)
            throws MessagingException, IOException {
        Box box;
        Mailbox account;
        Map<Long, Msg> held = new HashMap<>();
        synchronized (NativeMail.class) {
            box = state.folders.get(folderId);
            if (box == null) {
                throw new MessagingException("no folder " + folderId);
            }
            account = account(box.mailboxId);
            for (Msg msg : folderMails(folderId)) {
                if (msg.uid != 0) {
                    held.put(msg.uid, msg);
                }
            }
            if (held.isEmpty() && count == 0) {
                Integer first = firstSyncCounts.get(box.mailboxId);
                count = first == null ? FIRST_SYNC_COUNT : first;
            }
        }
        List<Msg> fetched = new ArrayList<>();
        Map<Long, Integer> serverFlags = new HashMap<>();
        Store store = connect(account);
        try {
            IMAPFolder folder = (IMAPFolder) store.getFolder(box.path);
            folder.open(jakarta.mail.Folder.READ_ONLY);
            Message[] messages = folder.getMessages();
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            profile.add(FetchProfile.Item.FLAGS);
            folder.fetch(messages, profile);
            long max = held.isEmpty() ? 0 : Collections.max(held.keySet());
            long min = held.isEmpty() ? Long.MAX_VALUE : Collections.min(held.keySet());
            List<Message> wanted = new ArrayList<>();
            for (Message message : messages) {
                long uid = folder.getUID(message);
                serverFlags.put(uid, flags(message.getFlags()));
                if (older ? uid < min : uid > max) {
                    wanted.add(message);
                }
            }
            if (count > 0 && wanted.size() > count) {
                wanted = wanted.subList(wanted.size() - count, wanted.size());
            }
            for (Message message : wanted) {
                fetched.add(read((MimeMessage) message, folder.getUID(message), true));
            }
            folder.close(false);
        } finally {
            store.close();
        }

        ArrayList<MailNotificationItem> added = new ArrayList<>();
        ArrayList<MailNotificationItem> removed = new ArrayList<>();
        ArrayList<MailNotificationItem> updated = new ArrayList<>();
        synchronized (NativeMail.class) {
            if (state.folders.get(folderId) == null) {
                return mailNotification(ObjectNotification.Mail_Add, ObjectNotification.CommandType_FetchMails, added);
            }
            for (Msg msg : fetched) {
                if (adoptDraft(folderId, msg)) {
                    continue;
                }
                msg.id = state.nextId++;
                msg.mailboxId = box.mailboxId;
                msg.folderId = folderId;
                msg.threadId = threadOf(msg, msg.inReplyTo, msg.references);
                for (Part part : msg.newParts) {
                    part.id = state.nextId++;
                    part.mailId = msg.id;
                    state.parts.put(part.id, part);
                    msg.parts.add(part.id);
                }
                msg.newParts.clear();
                state.mails.put(msg.id, msg);
                added.add(item(msg, folderId));
            }
            if (full) {
                for (Msg msg : held.values()) {
                    Integer flags = serverFlags.get(msg.uid);
                    if (flags == null) {
                        removed.add(item(msg, folderId));
                        removeMail(msg);
                    } else if (flags != msg.flags) {
                        msg.flags = flags;
                        updated.add(item(msg, folderId));
                    }
                }
            }
            state.folders.get(folderId).synced = true;
            save();
        }
        if (!removed.isEmpty()) {
            post(mailNotification(ObjectNotification.Mail_Delete, ObjectNotification.CommandType_FetchMails, removed),
                    box.mailboxId, 0);
        }
        if (!updated.isEmpty()) {
            post(mailNotification(ObjectNotification.Mail_Update, ObjectNotification.CommandType_FetchMails, updated),
                    box.mailboxId, 0);
        }
        return mailNotification(ObjectNotification.Mail_Add, ObjectNotification.CommandType_FetchMails, added);
    }

    /**
     * A draft this engine appended without learning its uid takes the uid of the fetched copy.
     */
    private static boolean adoptDraft(int folderId, Msg fetched) {
        for (Msg msg : folderMails(folderId)) {
            if (msg.uid == 0 && fetched.messageId != null && fetched.messageId.equals(msg.messageId)) {
                msg.uid = fetched.uid;
                return true;
            }
        }
        return false;
    }

    private static ObjectNotification retrieveBody(int mailId, int bodyType) throws MessagingException, IOException {
        Msg msg = mail(mailId);
        if (msg.uid != 0) {
            Msg fresh = withMessage(msg, message -> read(message, msg.uid, false));
            synchronized (NativeMail.class) {
                msg.body = fresh.body;
                msg.html = fresh.html;
                msg.snippet = fresh.snippet;
                save();
            }
        }
        int size = msg.body == null ? 0 : msg.body.length();
        return with(new BodyNotification(), "type", ObjectNotification.Body_Sync,
                "command_type", ObjectNotification.CommandType_FetchBody, "mail_id", msg.id, "folder_id", msg.folderId,
                "thread_id", msg.threadId, "body_type", bodyType, "size", size, "total_size", size);
    }

    private static ObjectNotification retrieveAttachment(int partId) throws MessagingException, IOException {
        Part part;
        Msg msg;
        synchronized (NativeMail.class) {
            part = state.parts.get(partId);
            if (part == null) {
                throw new MessagingException("no attachment " + partId);
            }
            msg = mail(part.mailId);
        }
        final File file = new File(attachmentDir(), partId + ".att");
        final String path = part.path;
        withMessage(msg, message -> {
            jakarta.mail.Part found = message;
            for (String index : path.isEmpty() ? new String[0] : path.split("\\.")) {
                found = ((Multipart) found.getContent()).getBodyPart(Integer.parseInt(index) - 1);
            }
            file.getParentFile().mkdirs();
            try (InputStream in = found.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return null;
        });
        synchronized (NativeMail.class) {
            part.file = file.getName();
            part.downloaded = file.length();
            save();
        }
        return with(new AttachmentNotification(), "type", ObjectNotification.Attachment_Sync,
                "command_type", ObjectNotification.CommandType_FetchAttachment, "mail_id", msg.id,
                "folder_id", msg.folderId, "thread_id", msg.threadId, "client_id", partId,
                "size", (int) part.downloaded, "total_size", (int) part.downloaded, "finished", true);
    }

    private static int setFlag(MailThread thread, int folderId, Flags.Flag flag, boolean set) {
        final boolean read = flag == Flags.Flag.SEEN;
        final int bit = read ? Mail.FLAG_MASK_SEEN : Mail.FLAG_MASK_FLAGGED;
        final List<Msg> msgs;
        synchronized (NativeMail.class) {
            msgs = threadMails(thread.getMailboxId(), thread.getClientId(), folderId);
            for (Msg msg : msgs) {
                msg.flags = set ? msg.flags | bit : msg.flags & ~bit;
            }
            save();
        }
        final int command = read ? ObjectNotification.CommandType_ReadMail : ObjectNotification.CommandType_StarMail;
        return async(thread.getMailboxId(), command, () -> {
            ArrayList<MailNotificationItem> items = new ArrayList<>();
            for (Msg msg : msgs) {
                if (msg.uid != 0) {
                    withMessage(msg, message -> {
                        message.setFlag(flag, set);
                        return null;
                    });
                }
                items.add(item(msg, msg.folderId));
            }
            return mailNotification(read ? ObjectNotification.ReadMail : ObjectNotification.StarMail, command, items);
        });
    }

    /**
     * Deletes the mails on the server, into Trash when there is one and they are not in it; the local copies go.
     */
    private static ObjectNotification delete(List<Integer> mailIds) throws MessagingException {
        ArrayList<MailNotificationItem> items = new ArrayList<>();
        for (int mailId : mailIds) {
            Msg msg;
            Box source;
            Box trash;
            Mailbox account;
            synchronized (NativeMail.class) {
                msg = mail(mailId);
                source = state.folders.get(msg.folderId);
                trash = state.folders.get(folderIdOf(msg.mailboxId, Folder.DefaultDeletedItems));
                account = account(msg.mailboxId);
            }
            if (msg.uid != 0 && source != null) {
                Store store = connect(account);
                try {
                    IMAPFolder folder = (IMAPFolder) store.getFolder(source.path);
                    folder.open(jakarta.mail.Folder.READ_WRITE);
                    Message message = folder.getMessageByUID(msg.uid);
                    if (message != null) {
                        if (trash != null && trash != source) {
                            folder.copyMessages(new Message[]{message}, store.getFolder(trash.path));
                        }
                        message.setFlag(Flags.Flag.DELETED, true);
                    }
                    folder.close(true);
                } finally {
                    store.close();
                }
            }
            synchronized (NativeMail.class) {
                items.add(item(msg, msg.folderId));
                removeMail(msg);
                save();
            }
        }
        return mailNotification(ObjectNotification.Mail_Delete, ObjectNotification.CommandType_DeleteMail, items);
    }

    /**
     * Appends the draft to the server's Drafts folder, made when missing.
     */
    private static ObjectNotification uploadDraft(int mailId) throws MessagingException, IOException {
        Msg draft;
        Box drafts;
        Mailbox account;
        synchronized (NativeMail.class) {
            draft = mail(mailId);
            account = account(draft.mailboxId);
            drafts = state.folders.get(folderIdOf(draft.mailboxId, Folder.DefaultDrafts));
        }
        Session session = session(account, true);
        MimeMessage message = compose(session, account, draft);
        message.setFlag(Flags.Flag.DRAFT, true);
        message.setFlag(Flags.Flag.SEEN, true);
        long uid = 0;
        Store store = connect(account);
        try {
            IMAPFolder folder = (IMAPFolder) store.getFolder(drafts != null ? drafts.path : "Drafts");
            if (!folder.exists()) {
                folder.create(jakarta.mail.Folder.HOLDS_MESSAGES);
            }
            if (drafts == null) {
                synchronized (NativeMail.class) {
                    Box box = findBox(draft.mailboxId, folder.getFullName());
                    drafts = box != null ? box : addBox(draft.mailboxId, folder);
                }
                post(with(new ItemNotification(), "type", ObjectNotification.Folder_Add,
                        "command_type", ObjectNotification.CommandType_FetchFolders,
                        "items", new ArrayList<>(Collections.singletonList(drafts.id))), draft.mailboxId, 0);
            }
            folder.open(jakarta.mail.Folder.READ_WRITE);
            AppendUID[] uids = folder.appendUIDMessages(new Message[]{message});
            uid = uids != null && uids[0] != null ? uids[0].uid : 0;
            folder.close(false);
        } finally {
            store.close();
        }
        synchronized (NativeMail.class) {
            draft.folderId = drafts.id;
            draft.uid = uid;
            draft.messageId = message.getMessageID();
            save();
        }
        return mailNotification(ObjectNotification.Mail_Add, ObjectNotification.CommandType_UpdateMail,
                new ArrayList<>(Collections.singletonList(item(draft, draft.folderId))));
    }

    /**
     * Sends by SMTP and keeps a copy in the Sent folder when there is one; a sent draft leaves the Drafts folder.
     */
    private static ObjectNotification send(int mailId) throws MessagingException, IOException {
        Msg msg;
        Mailbox account;
        Box sent;
        Box source;
        synchronized (NativeMail.class) {
            msg = mail(mailId);
            account = account(msg.mailboxId);
            sent = state.folders.get(folderIdOf(msg.mailboxId, Folder.DefaultSentItems));
            source = state.folders.get(msg.folderId);
        }
        boolean draft = msg.status == Mail.STATUS_DRAFT;
        Session session = session(account, false);
        MimeMessage message = compose(session, account, msg);
        Transport transport = session.getTransport();
        transport.connect(account.getSendServer(), port(account.getSendPort()), login(account), account.getPassword());
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        if (sent != null || (draft && msg.uid != 0 && source != null)) {
            Store store = connect(account);
            try {
                if (sent != null) {
                    message.setFlag(Flags.Flag.SEEN, true);
                    store.getFolder(sent.path).appendMessages(new Message[]{message});
                }
                if (draft && msg.uid != 0 && source != null) {
                    IMAPFolder folder = (IMAPFolder) store.getFolder(source.path);
                    folder.open(jakarta.mail.Folder.READ_WRITE);
                    Message copy = folder.getMessageByUID(msg.uid);
                    if (copy != null) {
                        copy.setFlag(Flags.Flag.DELETED, true);
                    }
                    folder.close(true);
                }
            } finally {
                store.close();
            }
        }
        synchronized (NativeMail.class) {
            msg.status = Mail.STATUS_SENT;
            if (draft) {
                removeMail(msg);
            }
            save();
        }
        return with(new SendMailNotification(), "type", ObjectNotification.SendMail,
                "command_type", ObjectNotification.CommandType_SendMail, "mail_id", mailId, "size", bytes.size(),
                "total_size", bytes.size(), "finished", true);
    }

    private interface MessageWork<T> {
        T run(MimeMessage message) throws MessagingException, IOException;
    }

    /**
     * Opens the mail's folder (read-write, so flags can be stored) and runs the work on the message of its uid.
     */
    private static <T> T withMessage(Msg msg, MessageWork<T> work) throws MessagingException, IOException {
        Box box;
        Mailbox account;
        synchronized (NativeMail.class) {
            box = state.folders.get(msg.folderId);
            account = account(msg.mailboxId);
        }
        if (box == null) {
            throw new MessagingException("mail " + msg.id + " has no folder");
        }
        Store store = connect(account);
        try {
            IMAPFolder folder = (IMAPFolder) store.getFolder(box.path);
            folder.open(jakarta.mail.Folder.READ_WRITE);
            MimeMessage message = (MimeMessage) folder.getMessageByUID(msg.uid);
            if (message == null) {
                throw new MessagingException("mail " + msg.id + " is gone from " + box.path);
            }
            T result = work.run(message);
            folder.close(false);
            return result;
        } finally {
            store.close();
        }
    }

    // ---------------------------------------------------------------------------------------------- protocol

    private static Session session(Mailbox account, boolean receive) {
        Mailbox.ConnectionType type = receive ? account.getReceiveConnectionType()
                : account.getSendConnectionType();
        boolean ssl = type == Mailbox.ConnectionType.Ssl || type == Mailbox.ConnectionType.Tls;
        String protocol = (receive ? "imap" : "smtp") + (ssl ? "s" : "");
        String prefix = "mail." + protocol + ".";
        boolean startTls = type == Mailbox.ConnectionType.StartTls;
        Properties properties = new Properties();
        properties.setProperty(receive ? "mail.store.protocol" : "mail.transport.protocol", protocol);
        properties.setProperty(prefix + "connectiontimeout", String.valueOf(TIMEOUT_MS));
        properties.setProperty(prefix + "timeout", String.valueOf(TIMEOUT_MS));
        properties.setProperty(prefix + "starttls.enable", String.valueOf(startTls));
        properties.setProperty(prefix + "starttls.required", String.valueOf(startTls));
        properties.setProperty(prefix + "auth", "true");
        properties.setProperty(prefix + "peek", "true");
        return Session.getInstance(properties);
    }

    private static Store connect(Mailbox account) throws MessagingException {
        Store store = session(account, true).getStore();
        store.connect(account.getReceiveServer(), port(account.getReceivePort()), login(account),
                account.getPassword());
        return store;
    }

    private static int port(int port) {
        return port > 0 ? port : -1;
    }

    private static String login(Mailbox account) {
        String login = account.getLoginName();
        return login == null || login.isEmpty() ? account.getMailbox() : login;
    }

    /**
     * With newParts, each attachment's content is fetched once to count its decoded size; a mail read again only for
     * its body (get_body) skips that download.
     */
    private static Msg read(MimeMessage message, long uid, boolean newParts) throws MessagingException, IOException {
        Msg msg = new Msg();
        msg.uid = uid;
        msg.messageId = message.getMessageID();
        msg.inReplyTo = message.getHeader("In-Reply-To", " ");
        msg.references = message.getHeader("References", " ");
        msg.subject = message.getSubject();
        Date sent = message.getSentDate();
        Date received = message.getReceivedDate();
        msg.sent = (sent != null ? sent.getTime() : System.currentTimeMillis()) / 1000L;
        msg.received = received != null ? received.getTime() / 1000L : msg.sent;
        msg.flags = flags(message.getFlags());
        msg.status = (msg.flags & Mail.FLAG_MASK_DRAFT) != 0 ? Mail.STATUS_DRAFT : Mail.STATUS_NONE;
        addAddresses(msg, Recipient.Type.From, message.getFrom());
        addAddresses(msg, Recipient.Type.To, message.getRecipients(Message.RecipientType.TO));
        addAddresses(msg, Recipient.Type.Cc, message.getRecipients(Message.RecipientType.CC));
        addAddresses(msg, Recipient.Type.Bcc, message.getRecipients(Message.RecipientType.BCC));
        if (message.getHeader("Reply-To") != null) {
            addAddresses(msg, Recipient.Type.ReplyTo, message.getReplyTo());
        }
        readPart(msg, message, "", newParts);
        msg.snippet = snippet(msg.body, msg.html);
        return msg;
    }

    /**
     * The first html text (else the first plain text) that is no attachment is the body; every other leaf part is
     * an attachment, found again later by its path of part numbers ("" for a single-part mail, "2.1").
     */
    private static void readPart(Msg msg, jakarta.mail.Part part, String path, boolean newParts)
            throws MessagingException, IOException {
        String disposition = part.getDisposition();
        String fileName = part.getFileName();
        boolean text = fileName == null && !jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(disposition);
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                readPart(msg, multipart.getBodyPart(i), path.isEmpty() ? String.valueOf(i + 1) : path + "." + (i + 1),
                        newParts);
            }
        } else if (text && part.isMimeType("text/html") && !msg.html) {
            msg.body = String.valueOf(part.getContent());
            msg.html = true;
        } else if (text && part.isMimeType("text/plain") && msg.body == null) {
            msg.body = String.valueOf(part.getContent());
        } else if (newParts && (!text || !part.isMimeType("text/*"))) {
            Part attachment = new Part();
            attachment.path = path;
            attachment.name = fileName != null ? MimeUtility.decodeText(fileName) : "attachment";
            attachment.mime = part.getContentType().split(";")[0].trim().toLowerCase();
            attachment.size = Math.max(part.getSize(), 0);
            try (InputStream in = part.getInputStream()) {
                // The part's size counts its transfer encoding (base64 grows a file by a third); the file's is this.
                attachment.decodedSize = ByteStreams.exhaust(in);
            }
            String[] contentId = part.getHeader("Content-ID");
            attachment.contentId = contentId != null ? contentId[0] : null;
            attachment.inline = jakarta.mail.Part.INLINE.equalsIgnoreCase(disposition) && attachment.contentId != null;
            String encoding = part instanceof MimePart ? ((MimePart) part).getEncoding() : null;
            attachment.encoding = encodingOf(encoding);
            msg.newParts.add(attachment);
        }
    }

    private static int encodingOf(String encoding) {
        String[] names = {"7bit", "8bit", "binary", "base64", "quoted-printable"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(encoding)) {
                return i;
            }
        }
        return Attachment.EncodingType.Encoding_Other.ordinal();
    }

    private static MimeMessage compose(Session session, Mailbox account, Msg msg)
            throws MessagingException, IOException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(account.getMailbox(), account.getName(), "UTF-8"));
        Message.RecipientType[] types = {Message.RecipientType.TO, Message.RecipientType.CC,
                Message.RecipientType.BCC};
        for (Addr addr : msg.addresses) {
            if (addr.type <= Recipient.Type.Bcc.ordinal()) {
                message.addRecipient(types[addr.type], new InternetAddress(addr.email,
                        addr.name == null || addr.name.isEmpty() ? null : addr.name, "UTF-8"));
            }
        }
        message.setSubject(msg.subject, "UTF-8");
        message.setSentDate(new Date());
        message.setText(msg.body == null ? "" : msg.body, "UTF-8", msg.html ? "html" : "plain");
        message.saveChanges();
        return message;
    }

    private static int flags(Flags flags) {
        int value = 0;
        Flags.Flag[] known = {Flags.Flag.SEEN, Flags.Flag.ANSWERED, Flags.Flag.FLAGGED, Flags.Flag.DELETED,
                Flags.Flag.DRAFT};
        for (int i = 0; i < known.length; i++) {
            value |= flags.contains(known[i]) ? 1 << i : 0;
        }
        return value;
    }

    private static void addAddresses(Msg msg, Recipient.Type type, jakarta.mail.Address[] addresses) {
        if (addresses != null) {
            for (jakarta.mail.Address address : addresses) {
                if (address instanceof InternetAddress) {
                    InternetAddress internet = (InternetAddress) address;
                    msg.addresses.add(new Addr(type, internet.getAddress(), internet.getPersonal()));
                }
            }
        }
    }

    private static String snippet(String body, boolean html) {
        if (body == null) {
            return null;
        }
        String text = html ? body.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&") : body;
        text = text.replaceAll("\\s+", " ").trim();
        return text.length() > SNIPPET_SIZE ? text.substring(0, SNIPPET_SIZE) : text;
    }

    // ---------------------------------------------------------------------------------------------- local copy

    /**
     * A mail joins the thread of a mail it refers to (References, In-Reply-To); a reply or forward also joins the
     * thread of its subject.
     */
    private static int threadOf(Msg msg, String inReplyTo, String references) {
        String prefix = msg.mailboxId + " ";
        Integer thread = null;
        List<String> refs = new ArrayList<>();
        Matcher matcher = MESSAGE_ID.matcher((references == null ? "" : references) + " "
                + (inReplyTo == null ? "" : inReplyTo) + " " + (msg.messageId == null ? "" : msg.messageId));
        while (matcher.find()) {
            refs.add(matcher.group());
        }
        for (String ref : refs) {
            thread = thread != null ? thread : state.threads.get(prefix + ref);
        }
        String subject = msg.subject == null ? "" : msg.subject;
        Matcher reply = REPLY_PREFIX.matcher(subject);
        String subjectKey = prefix + "subject:" + reply.replaceFirst("").trim().toLowerCase();
        if (thread == null && reply.lookingAt()) {
            thread = state.threads.get(subjectKey);
        }
        if (thread == null) {
            thread = state.nextId++;
        }
        if (msg.messageId != null) {
            state.threads.put(prefix + msg.messageId, thread);
        }
        state.threads.put(subjectKey, thread);
        return thread;
    }

    private static Box addBox(int mailboxId, jakarta.mail.Folder folder) throws MessagingException {
        String[] attributes = folder instanceof IMAPFolder ? ((IMAPFolder) folder).getAttributes() : new String[0];
        Box box = new Box();
        box.id = state.nextId++;
        box.mailboxId = mailboxId;
        box.path = folder.getFullName();
        box.name = folder.getName();
        box.type = typeOf(box.path, box.name, attributes);
        int[] typeFlags = {0, 0, Folder.FLAG_INBOX, Folder.FLAG_DRAFTS, Folder.FLAG_TRASH, Folder.FLAG_SENTMAIL, 0,
                Folder.FLAG_JUNK, Folder.FLAG_ARCHIVE};
        box.flags = box.type < typeFlags.length ? typeFlags[box.type] : 0;
        for (String attribute : attributes) {
            box.flags |= "\\Noselect".equalsIgnoreCase(attribute) ? Folder.FLAG_NO_SELECT
                    : "\\Noinferiors".equalsIgnoreCase(attribute) ? Folder.FLAG_NO_INFERIORS : 0;
        }
        int separator = box.path.lastIndexOf(folder.getSeparator());
        Box parent = separator > 0 ? findBox(mailboxId, box.path.substring(0, separator)) : null;
        box.parentId = parent == null ? 0 : parent.id;
        state.folders.put(box.id, box);
        return box;
    }

    private static int typeOf(String path, String name, String[] attributes) {
        if ("INBOX".equalsIgnoreCase(path)) {
            return Folder.DefaultInbox;
        }
        String[] uses = {"\\Drafts", "\\Trash", "\\Sent", "\\Junk", "\\Archive"};
        String[] names = {"drafts draft", "trash deleted deleted items deleted messages", "sent sent items sent mail "
                + "sent messages", "junk spam junk e-mail", "archive archives"};
        int[] types = {Folder.DefaultDrafts, Folder.DefaultDeletedItems, Folder.DefaultSentItems, Folder.DefaultJunk,
                Folder.DefaultArchive};
        for (int i = 0; i < uses.length; i++) {
            for (String attribute : attributes) {
                if (uses[i].equalsIgnoreCase(attribute)) {
                    return types[i];
                }
            }
        }
        for (int i = 0; i < names.length; i++) {
            if ((" " + names[i] + " ").contains(" " + name.toLowerCase() + " ")) {
                return types[i];
            }
        }
        return Folder.UserMail;
    }

    private static synchronized int folderIdOf(int mailboxId, int folderType) {
        for (Box box : state.folders.values()) {
            if (box.mailboxId == mailboxId && box.type == folderType) {
                return box.id;
            }
        }
        return 0;
    }

    private static Box findBox(int mailboxId, String path) {
        for (Box box : state.folders.values()) {
            if (box.mailboxId == mailboxId && box.path.equals(path)) {
                return box;
            }
        }
        return null;
    }

    private static void removeBox(Box box) {
        for (Msg msg : folderMails(box.id)) {
            removeMail(msg);
        }
        state.folders.remove(box.id);
    }

    private static void removeMail(Msg msg) {
        for (int partId : msg.parts) {
            removePart(partId);
        }
        state.mails.remove(msg.id);
    }

    private static void removePart(int partId) {
        state.parts.remove(partId);
        new File(attachmentDir(), partId + ".att").delete();
    }

    private static void clearMails(int mailboxId) {
        for (Box box : new ArrayList<>(state.folders.values())) {
            if (box.mailboxId == mailboxId) {
                removeBox(box);
            }
        }
        for (Msg msg : mailsOf(mailboxId)) {
            removeMail(msg);
        }
        state.threads.keySet().removeIf(key -> key.startsWith(mailboxId + " "));
    }

    private static synchronized void stopPolling(int mailboxId) {
        ScheduledFuture<?> poll = polls.remove(mailboxId);
        if (poll != null) {
            poll.cancel(false);
        }
    }

    private static synchronized Mailbox account(int mailboxId) {
        Map<String, Object> values = state.mailboxes.get(mailboxId);
        if (values == null) {
            throw new IllegalStateException("no mailbox " + mailboxId);
        }
        return fill(new Mailbox(), values);
    }

    private static synchronized Msg mail(int mailId) {
        Msg msg = state.mails.get(mailId);
        if (msg == null) {
            throw new IllegalStateException("no mail " + mailId);
        }
        return msg;
    }

    private static List<Msg> mailsOf(int mailboxId) {
        List<Msg> msgs = new ArrayList<>();
        for (Msg msg : state.mails.values()) {
            if (msg.mailboxId == mailboxId) {
                msgs.add(msg);
            }
        }
        return msgs;
    }

    private static List<Msg> folderMails(int folderId) {
        List<Msg> msgs = new ArrayList<>();
        for (Msg msg : state.mails.values()) {
            if (msg.folderId == folderId) {
                msgs.add(msg);
            }
        }
        return msgs;
    }

    /**
     * Oldest first; folderId 0 means every folder.
     */
    private static List<Msg> threadMails(int mailboxId, int threadId, int folderId) {
        List<Msg> msgs = new ArrayList<>();
        for (Msg msg : mailsOf(mailboxId)) {
            if (msg.threadId == threadId && (folderId <= 0 || msg.folderId == folderId)) {
                msgs.add(msg);
            }
        }
        Collections.sort(msgs, Comparator.<Msg>comparingLong(msg -> msg.received).thenComparingInt(msg -> msg.id));
        return msgs;
    }

    private static Msg last(List<Msg> msgs) {
        return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
    }

    private static ArrayList<Integer> idsOf(List<Msg> msgs) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Msg msg : msgs) {
            ids.add(msg.id);
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Newest thread first, each with its last mail in the folder.
     */
    private static ArrayList<MailThreadInfo> threadInfos(int folderId) {
        Map<Integer, Msg> lastByThread = new HashMap<>();
        for (Msg msg : folderMails(folderId)) {
            Msg last = lastByThread.get(msg.threadId);
            if (last == null || msg.received > last.received || (msg.received == last.received && msg.id > last.id)) {
                lastByThread.put(msg.threadId, msg);
            }
        }
        List<Msg> lasts = new ArrayList<>(lastByThread.values());
        Collections.sort(lasts, Comparator.<Msg>comparingLong(msg -> -msg.received).thenComparingInt(msg -> -msg.id));
        ArrayList<MailThreadInfo> infos = new ArrayList<>();
        for (Msg msg : lasts) {
            infos.add(with(new MailThreadInfo(), "thread_id", msg.threadId, "mail_id", msg.id,
                    "thread_date", msg.received));
        }
        return infos;
    }

    // ---------------------------------------------------------------------------------------------- objects

    private static Folder toFolder(Box box) {
        boolean selectable = (box.flags & Folder.FLAG_NO_SELECT) == 0;
        return with(new Folder(), "client_id", box.id, "mailbox_id", box.mailboxId, "parent_id", box.parentId,
                "path", box.path, "name", box.name, "type", box.type, "flags", box.flags, "syncing", false,
                "capability", selectable ? Folder.Capability_ALL : Folder.Capability_Folder);
    }

    private static MailThread toThread(List<Msg> msgs) {
        if (msgs.isEmpty()) {
            return null;
        }
        Msg first = msgs.get(0);
        Msg last = last(msgs);
        boolean seen = true;
        for (Msg msg : msgs) {
            seen &= (msg.flags & Mail.FLAG_MASK_SEEN) != 0;
        }
        return with(new MailThread(), "client_id", last.threadId, "mailbox_id", last.mailboxId,
                "subject", last.subject, "snippet", last.snippet, "create_date", first.received,
                "update_date", last.received, "mail_id", last.id, "mail_date", last.received, "seen", seen);
    }

    private static Mail toMail(Msg msg) {
        Map<Integer, ArrayList<Recipient>> byType = new HashMap<>();
        ArrayList<Recipient> all = new ArrayList<>();
        for (Recipient.Type type : Recipient.Type.values()) {
            byType.put(type.ordinal(), new ArrayList<>());
        }
        for (Addr addr : msg.addresses) {
            Recipient recipient = toRecipient(msg, addr);
            byType.get(addr.type).add(recipient);
            all.add(recipient);
        }
        ArrayList<Attachment> attachments = new ArrayList<>();
        for (int partId : msg.parts) {
            attachments.add(toAttachment(state.parts.get(partId)));
        }
        int bodySize = msg.body == null ? Mail.SIZE_EMPTY : msg.body.length();
        return with(new Mail(), "client_id", msg.id, "mailbox_id", msg.mailboxId, "subject", msg.subject,
                "snippet", msg.snippet, "snippet_size", msg.snippet == null ? Mail.SIZE_EMPTY : msg.snippet.length(),
                "body", msg.body, "body_type", (msg.html ? Mail.BodyType.HTML : Mail.BodyType.PlainText).ordinal(),
                "body_downloaded", bodySize, "body_size", bodySize, "flags", msg.flags, "send_date", msg.sent,
                "recv_date", msg.received, "date", msg.received,
                "fromRecipients", byType.get(Recipient.Type.From.ordinal()),
                "toRecipients", byType.get(Recipient.Type.To.ordinal()),
                "ccRecipients", byType.get(Recipient.Type.Cc.ordinal()),
                "bccRecipients", byType.get(Recipient.Type.Bcc.ordinal()),
                "replyToRecipients", byType.get(Recipient.Type.ReplyTo.ordinal()), "recipients", all,
                "attachments", attachments, "folder_id", msg.folderId, "status", msg.status,
                "thread_id", msg.threadId);
    }

    private static Recipient toRecipient(Msg msg, Addr addr) {
        Recipient recipient = new Recipient(Recipient.Type.values()[addr.type], addr.email,
                addr.name == null ? "" : addr.name);
        recipient.setMailboxId(msg.mailboxId);
        recipient.setMailId(msg.id);
        return recipient;
    }

    private static Attachment toAttachment(Part part) {
        Msg msg = state.mails.get(part.mailId);
        return with(new Attachment(), "client_id", part.id, "mailbox_id", msg.mailboxId, "name", part.name,
                "date", msg.received, "mime_type", part.mime, "size", part.size,
                "decoded_size", part.downloaded > 0 ? part.downloaded : part.decodedSize,
                "download_size", part.downloaded,
                "file_path", part.file, "content_id", part.contentId, "encoding", part.encoding,
                "isinline", part.inline, "mail_id", part.mailId);
    }

    private static MailNotification mailNotification(int type, int command, ArrayList<MailNotificationItem> items) {
        return with(new MailNotification(), "type", type, "command_type", command, "items", items);
    }

    private static MailNotificationItem item(Msg msg, int folderId) {
        return with(new MailNotificationItem(), "mail_id", msg.id, "original_folder_id", folderId,
                "folder_id", folderId, "thread_id", msg.threadId, "finished", true);
    }

    /**
     * Sets fields by name, declared in the class or a superclass: most of them have no setter.
     */
    private static <T> T with(T object, Object... namesAndValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return fill(object, values);
    }

    private static <T> T fill(T object, Map<String, Object> values) {
        try {
            for (Map.Entry<String, Object> value : values.entrySet()) {
                field(object.getClass(), value.getKey()).set(object, value.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    private static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + name);
    }

    private static HashMap<String, Object> fieldsOf(Mailbox mailbox) {
        HashMap<String, Object> values = new HashMap<>();
        for (Class<?> c = Mailbox.class; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    values.put(field.getName(), get(mailbox, field.getName()));
                }
            }
        }
        return values;
    }

    // ---------------------------------------------------------------------------------------------- persistence

    private static File attachmentDir() {
        return new File(rootDir != null ? rootDir : new File(System.getProperty("java.io.tmpdir")), "attachs");
    }

    private static State load() {
        File file = new File(rootDir, "state.ser");
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (State) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                logger.warn("can't read {}, starting empty", file, e);
            }
        }
        return new State();
    }

    private static synchronized void save() {
        if (rootDir == null) {
            return;
        }
        rootDir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(rootDir, "state.ser")))) {
            out.writeObject(state);
        } catch (IOException e) {
            logger.error("can't write the mail state", e);
        }
    }

    /**
     * Everything the engine keeps. One id sequence serves mailboxes, folders, threads, mails and attachments.
     */
    private static final class State implements Serializable {
        int nextId = 1;
        final Map<Integer, HashMap<String, Object>> mailboxes = new LinkedHashMap<>();
        final Map<Integer, Box> folders = new LinkedHashMap<>();
        final Map<Integer, Msg> mails = new LinkedHashMap<>();
        final Map<Integer, Part> parts = new HashMap<>();
        /**
         * "<mailbox id> <message-id or subject:...>" to thread id.
         */
        final Map<String, Integer> threads = new HashMap<>();
    }

    private static final class Box implements Serializable {
        int id;
        int mailboxId;
        int parentId;
        String path;
        String name;
        int type;
        int flags;
        boolean synced;
    }

    private static final class Msg implements Serializable {
        int id;
        int mailboxId;
        int folderId;
        int threadId;
        long uid;
        String messageId;
        String inReplyTo;
        String references;
        String subject;
        String body;
        boolean html;
        String snippet;
        int flags;
        int status;
        long sent;
        long received;
        final ArrayList<Addr> addresses = new ArrayList<>();
        final ArrayList<Integer> parts = new ArrayList<>();
        /**
         * Attachments read from the server, given ids when the mail is kept.
         */
        transient List<Part> newParts = new ArrayList<>();
    }

    private static final class Part implements Serializable {
        int id;
        int mailId;
        String path;
        String name;
        String mime;
        long size;
        long decodedSize;
        long downloaded;
        String file;
        String contentId;
        int encoding;
        boolean inline;
    }

    private static final class Addr implements Serializable {
        final int type;
        final String email;
        final String name;

        Addr(Recipient.Type type, String email, String name) {
            this.type = type.ordinal();
            this.email = email;
            this.name = name;
        }
    }
}
