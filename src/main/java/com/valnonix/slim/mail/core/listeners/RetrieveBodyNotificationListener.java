/*
 * Callback for body retrieval notifications, which SyncService calls on its handler thread.
 */
package com.valnonix.slim.mail.core.listeners;

import com.valnonix.slim.mail.core.notifications.ObjectNotification;

public interface RetrieveBodyNotificationListener {
    void handleRetrieveBodyNotification(ObjectNotification notification);
}
