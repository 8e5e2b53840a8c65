/*
 * View model for one row in a conversation's message list. It wraps a Message, which may be null,
 * and the sender's profile. Type, creation time and content are fixed at construction, while the
 * combined, selected and sent-by-me flags and the sub-group list can change later. Rows built from
 * a type alone carry no message, count as empty and report id 0. Parcelling writes sender, type,
 * message, time, content and the combined flag, and reading uses the type to choose the message's
 * class loader. Rows are ordered by message id.
 */
package com.valnonix.slim.im.models;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.common.models.message.TextMessage;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class ConversationMessage implements Parcelable, Comparable<ConversationMessage> {
    /**
     * Used as createdTime when the message has none; id() also returns 0 for empty rows.
     */
    public static final long NO_ID = 0L;
    /**
     * Ids of special messages that are put into the message list.
     */
    public static final long SPECIAL_INTRODUCTION_MSG_ID = -999L;
    /**
     * The special ids are negative, so in compareTo they sort before any larger message id, with
     * introduction (-999) before timeline (-998).
     */
    public static final long SPECIAL_TIMELINE_MSG_ID = -998L;

    public static final Creator<ConversationMessage> CREATOR = new Creator<ConversationMessage>() {
        @Override
        public ConversationMessage createFromParcel(Parcel source) {
            return new ConversationMessage(source);
        }

        @Override
        public ConversationMessage[] newArray(int size) {
            return new ConversationMessage[size];
        }
    };
    /**
     * Of these flags only isCombined is parcelled; isSentByMe, isSelected and the sub groups are
     * lost across a parcel round trip.
     */
    private boolean isCombined = false;
    private boolean isSentByMe = false;
    private boolean isSelected = false;

    public final Message message;
    public final UserProfile sender;
    public final ConversationMessageType type;
    public final long createdTime;
    public final String content;

    private final List<GroupProfile> subGroups = Lists.newArrayListWithCapacity(1);

    private ConversationMessage(Parcel in) {
        this.sender = in.readParcelable(UserProfile.class.getClassLoader());
        // The type is read before the message because it chooses which class loader reads the
        // message.
        this.type = (ConversationMessageType) in.readSerializable();
        // Only File uses the FileMessage loader; every other type, including Event, Draft and
        // Comment, falls back to TextMessage.
        switch (type) {
            case File:
                this.message = in.readParcelable(FileMessage.class.getClassLoader());
                break;
            case Text:
            case Event:
            case Draft:
            case Comment:
            default:
                this.message = in.readParcelable(TextMessage.class.getClassLoader());
                break;
        }
        this.createdTime = in.readLong();
        this.content = in.readString();
        this.isCombined = in.readInt() != 0;
    }

    public ConversationMessage() {
        this(ConversationMessageType.Text);
    }

    public ConversationMessage(Message message) {
        this(null, message);
    }

    public ConversationMessage(UserProfile sender, Message message) {
        this.message = message;
        this.sender = sender;
        // createdTime is nullable on Message; null becomes NO_ID, which is 0.
        if (message.createdTime != null) {
            this.createdTime = message.createdTime;
        } else {
            this.createdTime = NO_ID;
        }
        // The type is parsed from the message's type string; message must be non-null because it
        // is dereferenced above.
        this.type = ConversationMessageType.fromString(message.type);
        this.content = message.content();
    }

    public ConversationMessage(ConversationMessageType type) {
        this.message = null;
        this.sender = null;
        // A placeholder row takes the current time, has empty content and no message, so isEmpty
        // is true.
        this.createdTime = System.currentTimeMillis();
        this.type = type;
        this.content = "";
    }

    /**
     * The type is given explicitly instead of parsed, which lets generateCommentHeader reuse a
     * comment's message under another type.
     */
    public ConversationMessage(UserProfile sender, Message message,
                               ConversationMessageType type) {
        this.message = message;
        this.sender = sender;
        if (message.createdTime != null) {
            this.createdTime = message.createdTime;
        } else {
            this.createdTime = NO_ID;
        }
        this.type = type;
        this.content = message.content();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isEmpty() {
        return message == null;
    }

    public long id() {
        return isEmpty() ? 0 : message.id;
    }

    public String nickname() {
        return sender == null ? "" : sender.name;
    }

    public List<GroupProfile> getSubGroups() {
        // Returns an immutable copy, so callers cannot change the internal list through it.
        return ImmutableList.copyOf(subGroups);
    }

    public boolean hasSubGroups() {
        return 0 < subGroups.size();
    }

    public void addSubGroups(List<GroupProfile> groups) {
        // Adds a copy of the given list's elements, so later changes to the argument do not affect
        // this row.
        subGroups.addAll(Lists.newArrayList(groups));
    }

    public void addSubGroups(GroupProfile... groups) {
        addSubGroups(Lists.newArrayList(groups));
    }

    public boolean isStarred() {
        return !isEmpty() && message.isStarred;
    }

    public boolean isHighlight() {
        return !isEmpty() && message.isHighlight;
    }

    public boolean isCombined() {
        return isCombined;
    }

    public void setCombined(boolean combined) {
        isCombined = combined;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSentByMe() {
        return isSentByMe;
    }

    public boolean isFromGroup() {
        return !isEmpty() && message.isFromGroup();
    }

    public void setIsSentByMe(boolean isSectionMineOrSent) {
        this.isSentByMe = isSectionMineOrSent;
    }

    public boolean isDeleted() {
        return !isEmpty() && message.isDeleted();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: sender, type, message, time, content,
        // combined.
        dest.writeParcelable(this.sender, 0);
        dest.writeSerializable(this.type);
        dest.writeParcelable(this.message, 0);
        dest.writeLong(this.createdTime);
        dest.writeString(this.content);
        dest.writeInt(this.isCombined ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ConversationMessage{" +
                "content='" + content + '\'' +
                ", type=" + type +
                ", createdTime=" + createdTime +
                ", message=" + message +
                '\'' +
                '}';
    }

    @Override
    public int compareTo(ConversationMessage o) {
        // Long.compare needs API 19; older devices box the id and get the same result. Example:
        // ids 5 and 9 give a negative value, so 5 sorts first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Long.compare(this.id(), o.id());
        }
        return Long.valueOf(this.id()).compareTo(o.id());
    }

    public boolean isValid() {
        // Draft, TimeLine, NewMessageHint, Introduction and CommentHeader rows are not valid.
        return type == ConversationMessageType.File || type == ConversationMessageType.Text
                || type == ConversationMessageType.Event || type == ConversationMessageType.Comment;
    }

    public boolean isCopyable() {
        return type == ConversationMessageType.Text || type == ConversationMessageType.Comment;
    }
}
