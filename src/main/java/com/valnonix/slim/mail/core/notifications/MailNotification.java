/*
 * Carries a list of per-mail entries, each a MailNotificationItem with ids and a finished flag.
 */
package com.valnonix.slim.mail.core.notifications;

import java.util.ArrayList;

public class MailNotification extends ObjectNotification {
    protected ArrayList<MailNotificationItem> items;

    public ArrayList<MailNotificationItem> getItems() {
        return this.items;
    }
}
