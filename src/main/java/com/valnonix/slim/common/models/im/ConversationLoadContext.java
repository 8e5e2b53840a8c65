package com.valnonix.slim.common.models.im;

/**
 * Manage the status of loading messages for a specific conversation
 */
public class ConversationLoadContext {
    /**
     * No position, the default value of the position
     */
    public static final int NO_POSITION = 0;

    /**
     * The default conversation pages of load
     */
    private static final int CONVERSATION_LOAD_PAGE_SIZE = 20;

    /**
     * The end id of the loaded messages
     */
    public long position = NO_POSITION;

    /**
     * The page size of messages need to load when next load
     */
    public int pageSize = CONVERSATION_LOAD_PAGE_SIZE;

    /**
     * Cleanup the context of loading conversation
     */
    public void cleanup() {
        // Reset to the NO_POSITION to load latest messages
        position = NO_POSITION;
    }
}
