/*
 * Callback for send-mail notifications, which SyncService calls on its handler thread.
 */
package com.valnonix.slim.mail.core.listeners;

import com.valnonix.slim.mail.core.notifications.ObjectNotification;

public interface SendMailNotificationListener {
    void handleSendMailNotification(ObjectNotification notification);
}
