/*
 * Holds a file's name, comment, extension and thumbnail Uri, and writes them to an Android Parcel
 * so they can be rebuilt on the other side.
 */
package com.valnonix.slim.im.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class SimpleFile implements Parcelable {

    public String name;
    public String comment;
    public String extension;
    public Uri thumbnailUri;

    /**
     * Creates an empty instance whose public fields the caller sets directly.
     */
    public SimpleFile() {

    }

    /**
     * Fields must be read in the same order writeToParcel writes them: name, comment,
     * extension, thumbnailUri.
     */
    private SimpleFile(Parcel in) {
        name = in.readString();
        comment = in.readString();
        extension = in.readString();
        thumbnailUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SimpleFile> CREATOR = new Parcelable.Creator<SimpleFile>() {
        @Override
        public SimpleFile createFromParcel(Parcel source) {
            return new SimpleFile(source);
        }

        @Override
        public SimpleFile[] newArray(int size) {
            return new SimpleFile[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(comment);
        dest.writeString(extension);
        // Written last, after the three strings, to match the read order in the private
        // constructor.
        dest.writeParcelable(thumbnailUri, 0);
    }
}
