package com.valnonix.slim.common.models.file;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.valnonix.slim.common.helpers.ParcelFileSerializer;

import java.util.UUID;

/**
 * A local file opened for upload. The uuid is the upload key and the file id on the server; it is
 * generated here, because nothing else assigns one.
 */
@JsonSerialize(using = ParcelFileSerializer.class)
public class ParcelFile implements Parcelable {
    /**
     * Read by CountingTypedStream. It stays open: the upload may be retried.
     */
    final ParcelFileDescriptor fileDescriptor;

    public String name;
    public long size;
    public String contentType;
    public Uri contentUri;
    public Uri thumbnailUri;
    public String uuid;

    public ParcelFile(ParcelFileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private ParcelFile(Parcel in) {
        this.fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.name = in.readString();
        this.size = in.readLong();
        this.contentType = in.readString();
        this.contentUri = in.readParcelable(Uri.class.getClassLoader());
        this.thumbnailUri = in.readParcelable(Uri.class.getClassLoader());
        this.uuid = in.readString();
    }

    public static final Creator<ParcelFile> CREATOR = new Creator<ParcelFile>() {
        @Override
        public ParcelFile createFromParcel(Parcel source) {
            return new ParcelFile(source);
        }

        @Override
        public ParcelFile[] newArray(int size) {
            return new ParcelFile[size];
        }
    };

    /**
     * The descriptor makes this parcel carry a file descriptor.
     */
    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(fileDescriptor, flags);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(contentType);
        dest.writeParcelable(contentUri, 0);
        dest.writeParcelable(thumbnailUri, 0);
        dest.writeString(uuid);
    }
}
