package com.valnonix.slim.common.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unread state of one conversation: count of unread messages and the last read message id.
 */
public class UnreadStatus {
    public int count;

    @JsonProperty("total_count")
    public int totalCount;

    /**
     * Id of the last read message.
     */
    public long position;

    public long target;

    @JsonProperty("target_type")
    public String targetType;

    public UnreadStatus() {
    }
}
