/*
 * Holds the fields shared by user and group profiles: id, name, sort key, starred flag and update
 * time. It exposes them through the Pinable and Comparable contracts, and ProfileDeserializer
 * builds the concrete subclass from JSON. Subclasses extend the parcel format by calling
 * super.writeToParcel and super(in) first, so the base fields always lead the stream in the order
 * they are written.
 */
package com.valnonix.slim.common.models.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valnonix.slim.common.helpers.ApiTransformer;
import com.valnonix.slim.common.helpers.ProfileDeserializer;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.message.Message;

@JsonDeserialize(using = ProfileDeserializer.class)
public abstract class ConversationProfile implements Parcelable, Pinable, Comparable<ConversationProfile> {
    public long id;
    public String name;

    public String sortKey;

    public boolean isStarred;

    public long updatedTime;

    @Override
    public long getTargetId() {
        return this.id;
    }

    @Override
    public Message getLastMessage() {
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getSortKey() {
        return this.sortKey;
    }

    @Override
    public long getUpdatedTime() {
        return this.updatedTime;
    }

    /**
     * Pinned state is the starred flag; there is no separate pin field.
     */
    @Override
    public boolean isPinned() {
        return this.isStarred;
    }

    @Override
    public UnreadStatus getUnreadStatus() {
        return null;
    }

    /**
     * Orders by id alone, so two profiles with equal ids compare as 0 even when their other fields
     * differ.
     */
    @Override
    public int compareTo(@NonNull ConversationProfile another) {
        return ApiTransformer.compareLong(this.id, another.id);
    }

    public ConversationProfile() {
    }

    /**
     * Returns null rather than throwing when this is a user profile.
     */
    public GroupProfile asGroup() {
        return (this instanceof GroupProfile) ? (GroupProfile) this : null;
    }

    public boolean isUserProfile() {
        return this instanceof UserProfile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.id);
        dest.writeString(this.sortKey);
        // The boolean travels as an int, 1 or 0, and the reader treats any non-zero value as true.
        dest.writeInt(this.isStarred ? 1 : 0);
        dest.writeLong(this.updatedTime);
    }

    protected ConversationProfile(Parcel in) {
        this.name = in.readString();
        this.id = in.readLong();
        this.sortKey = in.readString();
        this.isStarred = in.readInt() != 0;
        this.updatedTime = in.readLong();
    }
}
