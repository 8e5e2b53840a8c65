package com.valnonix.slim.common.models;

/**
 * The kind of a conversation target. Channel and Premier are public and premier groups: the
 * server only knows "group", so they share Group's value and fromString("group") gives Group.
 * Compare by toString() where a Channel and a Group must match (ConversationMessageFragment).
 */
public enum PinableTargetType implements Valuable {
    Unknown("unknown"),
    User("user"),
    Group("group"),
    Channel("group"),
    Premier("group"),
    MailThread("mail_thread"),
    MailFolder("mail_folder"),
    MailAttachments("mail_attachments");

    private final String value;

    PinableTargetType(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }

    /**
     * Jackson writes enums with toString(), so requests carry value().
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * The first constant with this value; null or an unknown value gives Unknown.
     */
    public static PinableTargetType fromString(String value) {
        for (PinableTargetType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return Unknown;
    }
}
