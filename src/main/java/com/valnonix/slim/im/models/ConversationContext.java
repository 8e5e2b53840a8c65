/*
 * Model for a list entry that points at a pinnable target such as a user, channel, group, premier,
 * mail folder or mail attachments. It keeps its own PinableItem, and most Pinable getters delegate
 * to it. On top of that it adds UI fields: section type, checked, showIntroduction, online status
 * and a source name. The Pinable-based constructor picks a favorite section from the target type
 * when the source is pinned. Parcelling writes the section type, the two flags, name, sort key,
 * target id and target type string, and the Parcel constructor reads them back in that order into
 * a fresh PinableItem.
 */
package com.valnonix.slim.im.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnonix.slim.common.models.OnlineStatus;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableItem;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.message.Message;

public class ConversationContext implements Pinable, Parcelable, Cloneable {
    /**
     * Section types decide which list section an entry belongs to; NORMAL is the default for
     * unpinned or unmatched targets.
     */
    public static final int NORMAL = 0;
    public static final int FAVORITE_CONVERSATION = 1;
    public static final int FAVORITE_MAIL_FOLDER = 2;
    public static final int FAVORITE_FILE_FOLDER = 3;

    public static final Creator<ConversationContext> CREATOR = new Creator<ConversationContext>() {
        @Override
        public ConversationContext createFromParcel(Parcel source) {
            return new ConversationContext(source);
        }

        @Override
        public ConversationContext[] newArray(int size) {
            return new ConversationContext[size];
        }
    };

    /**
     * Holds the target's id, type, name, sort key and pinned state; most getters below read from
     * it.
     */
    private final PinableItem pinableItem;
    /**
     * Neither onlineStatus nor sourceName is written to the parcel, so both come back null after a
     * parcel round trip.
     */
    public OnlineStatus onlineStatus;
    public int sectionType = NORMAL;
    public boolean checked;
    public boolean showIntroduction;

    private String sourceName;

    public ConversationContext(String sourceName, long targetId,
                               PinableTargetType targetType) {
        this.sourceName = sourceName;
        this.checked = false;
        this.showIntroduction = false;
        // This constructor never changes sectionType, so it stays NORMAL even for pinned targets.
        this.pinableItem = new PinableItem(targetId, targetType);
    }

    public ConversationContext(String sourceName, Pinable pinableItem) {
        this.sourceName = sourceName;
        // Example: a pinned Channel becomes FAVORITE_CONVERSATION, a pinned MailAttachments
        // becomes FAVORITE_FILE_FOLDER, and any unpinned or other target type stays NORMAL.
        switch (pinableItem.getTargetType()) {
            case MailFolder:
                if (pinableItem.isPinned()) {
                    this.sectionType = FAVORITE_MAIL_FOLDER;
                }
                break;
            case User:
            case Channel:
            case Group:
                if (pinableItem.isPinned()) {
                    this.sectionType = FAVORITE_CONVERSATION;
                }
                break;
            case Premier:
                if (pinableItem.isPinned()) {
                    this.sectionType = FAVORITE_CONVERSATION;
                }
                break;
            case MailAttachments:
                if (pinableItem.isPinned()) {
                    this.sectionType = FAVORITE_FILE_FOLDER;
                }
                break;
            default:
        }
        this.checked = false;
        // The argument is wrapped in a new PinableItem, so the field does not hold the caller's
        // object itself.
        this.pinableItem = new PinableItem(pinableItem);
        this.showIntroduction = false;
    }

    public void updatePinable(Pinable pinableItem) {
        // Only Channel and Group entries take the new name, sort key and pinned state; other
        // target types ignore the call. sectionType is not recalculated, even if the pinned state
        // changes.
        if (this.pinableItem.getTargetType() == PinableTargetType.Channel ||
                this.pinableItem.getTargetType() == PinableTargetType.Group) {
            this.pinableItem.setName(pinableItem.getName());
            this.pinableItem.setSortKey(pinableItem.getSortKey());
            this.pinableItem.setAsPinned(pinableItem.isPinned());
        }
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    @Override
    public long getTargetId() {
        return pinableItem.getTargetId();
    }

    @Override
    public PinableTargetType getTargetType() {
        return pinableItem.getTargetType();
    }

    public boolean isGroup() {
        // Premier counts as a group here, although updatePinable does not refresh Premier entries.
        return this.pinableItem.getTargetType() == PinableTargetType.Channel ||
                this.pinableItem.getTargetType() == PinableTargetType.Group ||
                this.pinableItem.getTargetType() == PinableTargetType.Premier;

    }

    @Override
    public UnreadStatus getUnreadStatus() {
        return pinableItem.getUnreadStatus();
    }

    @Override
    public String getName() {
        return pinableItem.getName();
    }

    @Override
    public String getSubject() {
        return pinableItem.getSubject();
    }

    /**
     * No last message or update time is tracked, so these return null and 0.
     */
    @Override
    public Message getLastMessage() {
        return null;
    }

    @Override
    public long getUpdatedTime() {
        return 0;
    }

    public void setName(String name) {
        pinableItem.setName(name);
    }

    @Override
    public String getSortKey() {
        return pinableItem.getSortKey();
    }

    @Override
    public boolean isPinned() {
        return pinableItem.isPinned();
    }

    /**
     * Changes only the pinned flag; sectionType keeps its earlier value.
     */
    public void setStarred(boolean star) {
        pinableItem.setAsPinned(star);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow the exact order used in writeToParcel. The pinned state and unread status
     * are not written, so they are whatever a fresh PinableItem reports.
     */
    private ConversationContext(Parcel in) {
        this.sectionType = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false.
        this.checked = in.readInt() == 1;
        this.showIntroduction = in.readInt() == 1;

        String name = in.readString();
        String sortKey = in.readString();
        long targetId = in.readLong();
        String targetType = in.readString();

        PinableItem pinableItem = new PinableItem(targetId,
                PinableTargetType.fromString(targetType));
        pinableItem.setName(name);
        pinableItem.setSortKey(sortKey);
        this.pinableItem = pinableItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sectionType);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(showIntroduction ? 1 : 0);

        dest.writeString(pinableItem.getName());
        dest.writeString(pinableItem.getSortKey());
        dest.writeLong(pinableItem.getTargetId());
        // Writes the type's string value, which the Parcel constructor maps back with
        // PinableTargetType.fromString.
        dest.writeString(pinableItem.getTargetType().value());
    }
}
