package com.valnonix.slim.common.models;

import com.valnonix.slim.common.models.message.Message;

/**
 * A conversation target that can be pinned (starred): a user, a group or a mail folder.
 */
public interface Pinable {
    long getTargetId();

    PinableTargetType getTargetType();

    String getName();

    String getSubject();

    String getSortKey();

    long getUpdatedTime();

    Message getLastMessage();

    boolean isPinned();

    UnreadStatus getUnreadStatus();
}
