/*
 * Lists the attachments of the device session's default mailbox and relays attachment-retrieval
 * notifications from the SyncService to the UI. getAttachments loads each attachment by id, wraps
 * it, fills in subject, first sender and receive date from its mail, and emits the whole list at
 * once. subscribe registers this object as a listener and unSubscribe unregisters it. Incoming
 * notifications go into a PublishSubject that getNotification filters and delays. unSubscribe also
 * completes the subject, so later notifications are no longer delivered.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.models.AttachmentWrapper;
import com.valnonix.slim.mail.core.Attachment;
import com.valnonix.slim.mail.core.Mail;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.Recipient;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.listeners.RetrieveAttachmentNotificationListener;
import com.valnonix.slim.mail.core.notifications.AttachmentNotification;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.PublishSubject;

public class AttachmentListViewModel extends ReactiveViewModel implements RetrieveAttachmentNotificationListener {

    /**
     * Stays null when the session has no mailbox; getAttachments then emits nothing.
     */
    private Mailbox mailbox;
    /**
     * A PublishSubject delivers only notifications sent after a subscriber attaches; earlier ones
     * are not replayed.
     */
    PublishSubject<ObjectNotification> notificationSubject = PublishSubject.create();

    public AttachmentListViewModel (DeviceSession deviceSession){
        if (deviceSession.hasMailbox()) {
            this.mailbox = MailboxManager.getInstance().getMailboxByName(deviceSession.getDefaultMailbox().address);
        }
    }

    @Override
    public void subscribe() {
        SyncService.getInstance().registerAttachmentNotificationListener(this);
    }

    @Override
    public void unSubscribe() {
        SyncService.getInstance().unregisterAttachmentNotificationListener(this);
        notificationSubject.onCompleted();
    }

    public Observable<List<AttachmentWrapper>> getAttachments() {
        if (mailbox != null) {
            // toList gathers every wrapper and emits one list only after all attachment ids are
            // processed.
            return Observable.from(mailbox.getAttachmentIds())
                .map(mailbox::getAttachment)
                .flatMap((Attachment attachment) -> {
                    AttachmentWrapper attachmentWrapper = new AttachmentWrapper(attachment);
                    Mail mail = mailbox.getMail(attachmentWrapper.getMailId());
                    attachmentWrapper.setMailSubject(mail.getSubject());
                    // The sender is the first From recipient, or null when the mail has none.
                    attachmentWrapper.setSender(
                        mail.getFromRecipients().size() > 0 ?
                            (Recipient) mail.getFromRecipients().get(0) :
                            null
                    );
                    attachmentWrapper.setReceiveDate(mail.getRecieveDate());
                    return Observable.just(attachmentWrapper);
                })
                .toList();
        } else {
            // Completes without emitting, so subscribers receive no list at all rather than an
            // empty one.
            return Observable.empty();
        }
    }

    public Observable<AttachmentNotification> getNotification() {
        return notificationSubject
            .filter(mailNotification -> {
                return mailNotification instanceof AttachmentNotification;
            })
            .cast(AttachmentNotification.class)
            .delay(200, TimeUnit.MILLISECONDS);
    }

    @Override
    public void handleRetrieveAttachmentNotification(ObjectNotification notification) {
        // Called by the SyncService on its own thread; the notification goes straight into the
        // subject.
        notificationSubject.onNext(notification);
    }
}
