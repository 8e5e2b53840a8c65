/*
 * Callback for folder sync notifications, which SyncService calls on its handler thread.
 */
package com.valnonix.slim.mail.core.listeners;

import com.valnonix.slim.mail.core.notifications.ObjectNotification;

public interface SyncFolderNotificationListener {
    void handleSyncFolderNotification(ObjectNotification notification);
}
