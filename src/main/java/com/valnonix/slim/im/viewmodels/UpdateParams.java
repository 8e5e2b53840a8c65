package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.PinableTargetType;

/**
 * One change to a conversation list row. The target type is kept as the event's string and read
 * back through PinableTargetType.fromString, so "group" comes back as Group even for a channel.
 */
public class UpdateParams {

    public enum UpdateType {
        MessageArrive,
        MailboxRemoved,
        GroupLeft,
        UnreadStatus
    }

    private final UpdateType updateType;
    /**
     * Event.SOURCE_IM (0) or Event.SOURCE_MAIL (1).
     */
    private final int sourceType;
    private final String targetType;
    private final long target;

    public UpdateParams(UpdateType updateType, int sourceType, String targetType, long target) {
        this.updateType = updateType;
        this.sourceType = sourceType;
        this.targetType = targetType;
        this.target = target;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public PinableTargetType getTargetType() {
        return PinableTargetType.fromString(targetType);
    }

    public long getTarget() {
        return target;
    }
}
