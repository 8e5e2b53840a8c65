/*
 * Profile of one user, layered on ConversationProfile, that adds contact fields, names, avatar and
 * an online status that starts as Offline. It always pins as User, and UserProfileSerializer
 * writes its JSON. The parcel form appends nine strings and the status ordinal after the base
 * fields. copyFrom refreshes a held instance from another one.
 */
package com.valnonix.slim.common.models.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.valnonix.slim.common.helpers.UserProfileSerializer;
import com.valnonix.slim.common.models.OnlineStatus;
import com.valnonix.slim.common.models.PinableTargetType;

/**
 * Represent a user of MessagingServer
 */
@JsonSerialize(using = UserProfileSerializer.class)
public class UserProfile extends ConversationProfile implements Parcelable {
    public String email;

    // First name of real name
    public String firstName;

    // Last name of real name
    public String lastName;

    /**
     * Full name
     */
    public String fullName;

    public String jobRole;

    public String skype;

    public String avatar;

    public String linkedin;

    public String phoneNumber;

    public OnlineStatus onlineStatus = OnlineStatus.Offline;

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public UserProfile() {
    }

    /**
     * Reads in the same order writeToParcel writes. The status is restored by ordinal, so
     * reordering the OnlineStatus constants changes what a stored ordinal decodes to.
     */
    private UserProfile(Parcel in) {
        super(in);

        this.email = in.readString();
        this.avatar = in.readString();
        this.phoneNumber = in.readString();
        this.fullName = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.jobRole = in.readString();
        this.skype = in.readString();
        this.linkedin = in.readString();
        this.onlineStatus = OnlineStatus.values()[in.readInt()];
    }

    @Override
    public PinableTargetType getTargetType() {
        return PinableTargetType.User;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.email);
        dest.writeString(this.avatar);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.fullName);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.jobRole);
        dest.writeString(this.skype);
        dest.writeString(this.linkedin);
        // Writing the ordinal needs onlineStatus to be non-null; it stays Offline unless set
        // otherwise.
        dest.writeInt(this.onlineStatus.ordinal());
    }

    /**
     * Copies names, job role, contact fields, avatar and update time. id, email, sortKey,
     * isStarred and onlineStatus keep their current values, so the online status carries over
     * through the copy.
     */
    public void copyFrom(UserProfile user) {
        this.name = user.name;
        this.fullName = user.fullName;
        this.firstName = user.firstName;
        this.lastName = user.lastName;
        this.jobRole = user.jobRole;
        this.skype = user.skype;
        this.linkedin = user.linkedin;
        this.updatedTime = user.updatedTime;

        this.phoneNumber = user.phoneNumber;
        this.avatar = user.avatar;
    }
}
