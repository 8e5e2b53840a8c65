package com.valnonix.slim.common.models.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valnonix.slim.common.models.message.Message;

/**
 * One entry of get_conversations(_by_id) and search_conversations replies: the profile of the
 * target, its last message and the unread state.
 */
public class ConversationInfo implements Parcelable {
    /**
     * A UserProfile or GroupProfile, chosen by ProfileDeserializer.
     */
    public ConversationProfile profile;

    /**
     * The last message; null when the conversation has none.
     */
    public Message message;

    @JsonProperty("unread_msg_count")
    public int unreadMsgCount;

    @JsonProperty("last_read_msg_id")
    public long lastReadMsgId;

    public ConversationInfo() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private ConversationInfo(Parcel in) {
        this.profile = in.readParcelable(ConversationProfile.class.getClassLoader());
        this.message = in.readParcelable(Message.class.getClassLoader());
        this.unreadMsgCount = in.readInt();
        this.lastReadMsgId = in.readLong();
    }

    public static final Creator<ConversationInfo> CREATOR = new Creator<ConversationInfo>() {
        @Override
        public ConversationInfo createFromParcel(Parcel source) {
            return new ConversationInfo(source);
        }

        @Override
        public ConversationInfo[] newArray(int size) {
            return new ConversationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(profile, flags);
        dest.writeParcelable(message, flags);
        dest.writeInt(unreadMsgCount);
        dest.writeLong(lastReadMsgId);
    }
}
