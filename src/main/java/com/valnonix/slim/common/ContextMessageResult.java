package com.valnonix.slim.common;

import com.valnonix.slim.common.models.message.Message;
import com.google.common.collect.ImmutableList;

/**
 * This is the result interface for context conversation message query.
 *
 */
public interface ContextMessageResult {

    /**
     * Gets the leading message id, which is the oldest message id in the messages returned.
     *
     * @return The leading message id.
     */
    long leadingMsgId();

    /**
     * Gets the current result messages it contains.
     *
     * @return The messages.
     */
    ImmutableList<Message> messages();

    /**
     * Gets the trailing message id, which is the latest message id in the messages returned.
     *
     * @return The trailing message id.
     */
    long trailingMsgId();
}
