/*
 * Base type for messages. It holds the shared fields, is deserialized from JSON through
 * MessageDeserializer and is parcelable for Android. JsonIgnore fields exist only on the client,
 * while the others map to server keys such as msg_id and created. CommentMessage extends the
 * parcel by writing its own fields after the base ones. Messages sort by id.
 */
package com.valnonix.slim.common.models.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valnonix.slim.common.helpers.ApiTransformer;
import com.valnonix.slim.common.helpers.MessageDeserializer;
import com.valnonix.slim.common.models.PinableTargetType;

import java.util.List;

@JsonDeserialize(using = MessageDeserializer.class)
public abstract class Message implements Parcelable, Comparable<Message> {

    @JsonProperty("msg_type")
    public String type;

    public enum SendStatus {
        Normal,
        SendOut,
        Sending,
        SendFail,
    }

    @JsonIgnore
    public int serverId;

    @JsonProperty("msg_id")
    public Long id;

    @JsonProperty("hilighted")
    public boolean isHighlight;

    @JsonIgnore
    public int flags;

    @JsonIgnore
    public int clientId;

    // is starred messages
    @JsonProperty("starred")
    public boolean isStarred;

    public Long sender;

    @JsonProperty("target_type")
    public String targetType;

    public long target;

    @JsonProperty("created")
    public Long createdTime;

    public String status;

    @JsonIgnore
    public SendStatus sendStatus;

    @JsonIgnore
    public List<Long> subGroups;

    @JsonIgnore
    public String subject;

    @JsonIgnore
    public boolean isFromGroup() {
        // targetType must be non-null here. The result is true only when it equals the group
        // target string.
        return targetType.equals(PinableTargetType.Group.value());
    }

    public boolean isDeleted() {
        // A null or empty status counts as not deleted; only the exact string "deleted" matches.
        return !TextUtils.isEmpty(status) && status.equals("deleted");
    }

    protected Message() {
    }

    /**
     * Field order must match writeToParcel exactly. isStarred travels as an int, where 1 means
     * true.
     */
    protected Message(Parcel in) {
        id = in.readLong();
        status = in.readString();
        target = in.readLong();
        targetType = in.readString();
        type = in.readString();
        sender = in.readLong();
        createdTime = in.readLong();
        isStarred = in.readInt() == 1;
    }

    public abstract String content();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id, sender and createdTime are unboxed to long here, so all three must be non-null
        // before parceling.
        dest.writeLong(id);
        dest.writeString(status);
        dest.writeLong(target);
        dest.writeString(targetType);
        dest.writeString(type);
        dest.writeLong(sender);
        dest.writeLong(createdTime);
        dest.writeInt(isStarred ? 1 : 0);
    }

    /**
     * Returns null instead of throwing when the message is not a FileMessage. asComment works the
     * same way for CommentMessage.
     */
    public FileMessage asFile() {
        return this instanceof FileMessage ? (FileMessage)this : null;
    }

    public CommentMessage asComment() {
        return this instanceof CommentMessage ? (CommentMessage)this : null;
    }

    @Override
    public int compareTo(Message another) {
        return ApiTransformer.compareLong(id, another.id);
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", target=" + target +
                ", targetType='" + targetType + '\'' +
                '}';
    }
}
