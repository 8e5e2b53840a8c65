package com.valnonix.slim.common.models.im;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SyncWindow {
    /**
     * 0 stands for "no event seen yet" in both event ids.
     */
    public static long NO_EVENT = 0L;

    @JsonProperty("last_event")
    public long lastEventId;

    @JsonProperty("last_private_event")
    public long lastReadEventId;

    /**
     * Not from API response, the last message id of a team.
     * For recording the last synced message id
     */
    @JsonIgnore
    public long lastMessageId;

    @JsonIgnore
    public long firstMessageId;

    public SyncWindow() {
        this.reset();
    }

    /**
     * Clears only the two event ids. lastMessageId and firstMessageId keep their values.
     */
    public void reset() {
        this.lastEventId = NO_EVENT;
        this.lastReadEventId = NO_EVENT;
    }
}
