/*
 * A message whose content is a plain string. The no-argument constructor stamps the Text type
 * value, and the string is parcelled after the base Message fields.
 */
package com.valnonix.slim.common.models.message;

import android.os.Parcel;
import android.os.Parcelable;

public class TextMessage extends Message {
    public String content;

    public TextMessage() {
        type = MessageType.Text.value();
    }

    /**
     * content follows the base fields, as writeToParcel writes it.
     */
    protected TextMessage(Parcel in) {
        super(in);
        content = in.readString();
    }

    @Override
    public String content() {
        // Returns the field as it is, so this is null until content is set.
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first, because the Parcel constructor reads them before content.
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel source) {
            return new TextMessage(source);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
