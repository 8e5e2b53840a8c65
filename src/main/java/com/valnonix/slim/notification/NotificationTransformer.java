/*
 * Converts a ConversationMessage into a NotificationEntry; a null result means no notification is
 * shown.
 */
package com.valnonix.slim.notification;

import com.valnonix.slim.im.models.ConversationMessage;

interface NotificationTransformer {

    NotificationEntry transform(ConversationMessage message);
}
