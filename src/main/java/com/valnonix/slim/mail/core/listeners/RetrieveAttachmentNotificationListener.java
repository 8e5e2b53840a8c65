/*
 * Callback for attachment retrieval notifications, which SyncService calls on its handler thread.
 */
package com.valnonix.slim.mail.core.listeners;

import com.valnonix.slim.mail.core.notifications.ObjectNotification;

public interface RetrieveAttachmentNotificationListener {
    void handleRetrieveAttachmentNotification(ObjectNotification notification);
}
