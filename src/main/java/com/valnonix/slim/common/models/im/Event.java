/*
 * Base model for an event decoded from JSON, with the affected group, operator, target, timestamps
 * and message ids mapped from snake_case keys. The type string holds a NotificationType value.
 * Each subclass reports through sourceType() which side the event came from, using SOURCE_IM or
 * SOURCE_MAIL.
 */
package com.valnonix.slim.common.models.im;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valnonix.slim.common.models.message.Message;

public abstract class Event {
    public static final int SOURCE_IM = 0;
    public static final int SOURCE_MAIL = 1;

    @JsonProperty("event_id")
    public long id;

    /**
     * Effected group
     */
    public GroupProfile group;

    /**
     * Effected group
     */
    @JsonProperty("group_id")
    public long groupId;

    /**
     * Operator
     */
    @JsonProperty("operator")
    public long operatorId;

    @JsonProperty("operator_desc")
    public String operatorDescription;

    public long target;

    @JsonProperty("target_type")
    public String targetType;

    @JsonProperty("created")
    public long createdTime;

    public long timestamp;

    @JsonProperty("active_time")
    public long activeTime;

    public Message message;

    @JsonProperty("msg_id")
    public long messageId;

    @JsonProperty("last_read_msg_id")
    public long lastReadMessageId;

    /**
     * @see NotificationType
     */
    @JsonProperty("op_type")
    public String type;

    /**
     * Kept out of Jackson mapping, so the computed source is neither read nor written as a
     * property.
     */
    @JsonIgnore
    abstract public int sourceType();
}
