/*
 * Turns a mail ConversationMessage into a NotificationEntry, or returns null when nothing should
 * be shown. Null is returned for messages created before the stored mail-service up time and for
 * drafts. Otherwise the title is a fixed prefix plus the message name, the content is the subject,
 * and the intent opens the mail thread identified by message.target. Preferences are fetched from
 * the app once, at construction.
 */
package com.valnonix.slim.notification;

import android.content.Context;

import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.message.MailMessage;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.utils.AccountUtils;

public class MailMessageTransformer implements NotificationTransformer {

    private final AccountPreferences preferences;

    public MailMessageTransformer(Context context){
        preferences = SlimApp.get(context).preferences();
    }

    @Override
    public NotificationEntry transform(ConversationMessage msg) {
        NotificationEntry entry = null;

        // A message with no createdTime skips this check and is notified. The comparison is
        // strict: with an up time of 1000, a message created at 900 returns null, while one
        // created at 1000 passes.
        if (msg.message.createdTime != null
                && preferences.getMailServiceUpTime() > msg.message.createdTime){
            return entry;
        }

        // The cast holds because NotificationController routes only MailMessage instances to this
        // transformer.
        MailMessage message = (MailMessage)msg.message;
        if(!message.isDraft) {
            entry = new NotificationEntry();
            entry.title = "[邮件] " + message.name;
            entry.content = message.subject;
            entry.ticker = "new mail message arrive!";
            entry.pendingIntent = AccountUtils.createConversationPendingIntent(msg.message.target, PinableTargetType.MailThread);
        }
        return entry;
    }
}
