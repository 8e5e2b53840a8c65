package com.valnonix.slim.common.models.mail;

import android.os.Parcel;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.ConversationProfile;

/**
 * A mail folder as shown in search results: its client id and name. Picked, it goes back as the
 * conversation to open.
 */
public class FolderProfile extends ConversationProfile {

    public static final Creator<FolderProfile> CREATOR = new Creator<FolderProfile>() {
        public FolderProfile createFromParcel(Parcel source) {
            return new FolderProfile(source);
        }

        public FolderProfile[] newArray(int size) {
            return new FolderProfile[size];
        }
    };

    public FolderProfile() {
    }

    private FolderProfile(Parcel in) {
        super(in);
    }

    @Override
    public PinableTargetType getTargetType() {
        return PinableTargetType.MailFolder;
    }
}
