package com.valnonix.slim.common.helpers;

import com.valnonix.slim.common.models.message.Message;
import com.google.common.collect.ImmutableList;

/**
 * This is the message retrieval callback, which supports callback on scenarios that finishes past
 * message retrieval successfully.
 *
 */
public interface MessageRetrievalCallback {

    /**
     * Gets a flag on whether the retrieved message list contains more history messages.
     *
     * @return The more history messages flag.
     */
    boolean hasMore();

    /**
     * Gets the retrieved message list.
     *
     * @return The message list.
     */
    ImmutableList<Message> messages();
}
