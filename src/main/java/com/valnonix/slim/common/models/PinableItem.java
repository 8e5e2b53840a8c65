/*
 * Holds one conversation target whose id and type are fixed at construction, while name, sort key,
 * pin state and last message are filled in later through setters. Getter auto-detection is turned
 * off, so only the two getters marked with @JsonProperty are written. Subject and update time are
 * not stored: the getters return null and 0.
 */
package com.valnonix.slim.common.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valnonix.slim.common.helpers.PinableDeserializer;
import com.valnonix.slim.common.models.message.Message;

/**
 * A plain Pinable. Read from {"target","target_type","message"} by PinableDeserializer, and
 * written as {"target","target_type"} only (get_conversations_by_id).
 */
@JsonDeserialize(using = PinableDeserializer.class)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class PinableItem implements Pinable {
    /**
     * Final, together with targetType, so an item's identity cannot change after construction.
     */
    private final long targetId;
    private final PinableTargetType targetType;
    private String name;
    private String sortKey;
    private boolean pinned;
    private Message message;
    /**
     * No setter exists, so this is only filled by the copy constructor and stays null for items
     * built from an id and a type.
     */
    private UnreadStatus unreadStatus;

    public PinableItem(long targetId, PinableTargetType targetType) {
        this.targetId = targetId;
        this.targetType = targetType;
    }

    /**
     * Copies id, type, name, sort key, pin state and unread status. The subject and last message
     * are not copied: a conversation throws on getSubject().
     */
    public PinableItem(Pinable pinable) {
        // Delegates so that the two final fields are assigned in one place.
        this(pinable.getTargetId(), pinable.getTargetType());
        this.name = pinable.getName();
        this.sortKey = pinable.getSortKey();
        this.pinned = pinable.isPinned();
        this.unreadStatus = pinable.getUnreadStatus();
    }

    /**
     * With getters hidden from Jackson, this annotation is what puts the id into the output as
     * "target".
     */
    @JsonProperty("target")
    @Override
    public long getTargetId() {
        return targetId;
    }

    @JsonProperty("target_type")
    @Override
    public PinableTargetType getTargetType() {
        return targetType;
    }

    /**
     * Not annotated, so the name is not written out.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public long getUpdatedTime() {
        // Reports 0 because no update time is stored.
        return 0;
    }

    @Override
    public Message getLastMessage() {
        // Null until setMessage is called; the copy constructor leaves it unset.
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    public void setAsPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public UnreadStatus getUnreadStatus() {
        return unreadStatus;
    }
}
