package com.valnonix.slim.common.models.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The file is described by metadata, which goes out as the "content" object with the keys that
 * MessageDeserializer and ParcelFileSerializer use.
 */
public class FileMessage extends Message {

    public static class Metadata {
        public String uuid;

        @JsonProperty("filename")
        public String fileName;

        @JsonProperty("filetype")
        public String mimeType;

        @JsonProperty("filesize")
        public long fileSize;
    }

    @JsonProperty("content")
    public final Metadata metadata = new Metadata();

    /**
     * Local image of a file this client sent; null for received files, whose thumbnail is fetched
     * by uuid.
     */
    @JsonIgnore
    public Uri thumbnailUri;

    /**
     * From has_comment in the content.
     */
    @JsonIgnore
    public int commentCount;

    public FileMessage() {
        type = MessageType.File.value();
    }

    /**
     * Reads in the order writeToParcel writes, after the base fields.
     */
    protected FileMessage(Parcel in) {
        super(in);
        metadata.uuid = in.readString();
        metadata.fileName = in.readString();
        metadata.mimeType = in.readString();
        metadata.fileSize = in.readLong();
        thumbnailUri = in.readParcelable(Uri.class.getClassLoader());
        commentCount = in.readInt();
    }

    /**
     * The file name, so a file message always has content to send and show.
     */
    @Override
    public String content() {
        return metadata.fileName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(metadata.uuid);
        dest.writeString(metadata.fileName);
        dest.writeString(metadata.mimeType);
        dest.writeLong(metadata.fileSize);
        dest.writeParcelable(thumbnailUri, 0);
        dest.writeInt(commentCount);
    }

    public static final Parcelable.Creator<FileMessage> CREATOR = new Parcelable.Creator<FileMessage>() {
        @Override
        public FileMessage createFromParcel(Parcel source) {
            return new FileMessage(source);
        }

        @Override
        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };
}
