/*
 * A mutable holder for the texts of one notification and the Intent that NotificationController
 * wraps into a PendingIntent.
 */
package com.valnonix.slim.notification;

import android.content.Intent;

class NotificationEntry {
    public CharSequence ticker;
    public CharSequence title;
    public CharSequence content;
    public Intent pendingIntent;
}
