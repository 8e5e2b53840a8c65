/*
 * A text message that points at a parent message by id and can also carry the parent object
 * through a parcel. Parceling appends the parent id and a 1/0 presence flag after the base fields.
 * The parent follows only when the flag is 1.
 */
package com.valnonix.slim.common.models.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CommentMessage extends TextMessage {
    @JsonProperty("parent_msg_id")
    public long parentMsgId;


    public Message parentMessage;

    public CommentMessage() {
        // Sets type to the comment string "msg_comment", which Messages.create maps back to this
        // class.
        type = MessageType.Comment.value();
    }

    protected CommentMessage(Parcel in) {
        super(in);
        parentMsgId = in.readLong();
        // The flag written by writeToParcel decides whether a parent follows. Without it, a
        // missing parent could not be told apart from the next field.
        if (in.readInt() == 1) {
            parentMessage = in.readParcelable(FileMessage.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(parentMsgId);
        if (parentMessage != null) {
            dest.writeInt(1);
            dest.writeParcelable(parentMessage, 0);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<CommentMessage> CREATOR = new Parcelable.Creator<CommentMessage>() {
        @Override
        public CommentMessage createFromParcel(Parcel source) {
            return new CommentMessage(source);
        }

        @Override
        public CommentMessage[] newArray(int size) {
            return new CommentMessage[size];
        }
    };
}
