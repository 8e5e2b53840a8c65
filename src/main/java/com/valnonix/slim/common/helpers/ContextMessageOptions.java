package com.valnonix.slim.common.helpers;

/**
 * This is the context conversation messsage query for a specific message by checking the (before
 * count, after count) window or context count window.
 *
 */
public class ContextMessageOptions {

    /**
     * The message id to be queried.
     */
    public long msgId;

    /**
     * The total message count to be queried before or after the specific message to be queried.
     */
    public long contextCount;

    /**
     * The start, before count as part of window messages to be queried with {@link #afterCount}.
     */
    public long beforeCount;

    /**
     * The end, after count as part of window messages to be queried with {@link #beforeCount}.
     */
    public long afterCount;

    /**
     * The conditional parameter whether including queried message in search result or not.
     */
    public boolean includingCurrentMsg;

    /**
     * Resets the options to the initial statuses.
     */
    public void reset() {
        msgId = 0;
        afterCount = beforeCount = contextCount = 0;
        // Resets to true, not false, so after reset the queried message is included in results
        // unless cleared again.
        includingCurrentMsg = true;
    }
}
