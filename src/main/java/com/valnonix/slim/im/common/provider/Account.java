/*
 * Holds one account record: fields that AccountDao stores in the ACCOUNT table, read and written
 * through plain getters and setters, plus three Uri fields that exist only in memory and in a
 * Parcel. The Parcel constructor and writeToParcel must handle fields in the same order. Only some
 * fields travel through a Parcel, so a copy rebuilt from one carries less than the stored record.
 */
package com.valnonix.slim.im.common.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable {

    /**
     * The flag values are consecutive integers, not separate bits, so read each as one code: ORing
     * FLAG_TOKEN_VERIFIED (1) and FLAG_HAS_PASSWORD (2) gives 3, the same as FLAG_AUTH_RECEIVE_OK.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_TOKEN_VERIFIED = 1;
    public static final int FLAG_HAS_PASSWORD = 2;
    public static final int FLAG_AUTH_RECEIVE_OK = 3;
    public static final int FLAG_AUTH_SEND_OK = 4;
    public static final int FLAG_AUTH_COMPLETE = 5;

    private Long id;
    private String displayName;
    private String emailAddress;
    private Long hostAuthKeyRecv;
    private Long hostAuthKeySend;
    /** a variety of flags defined above */
    private Integer flags;
    private Integer isDefault;

    // transient members (non persistent), only carried through the Parcel
    public Uri uri;
    public Uri composeIntentUri;
    /**
     * A new object starts with Uri.EMPTY here, but the Parcel constructor replaces it with
     * whatever was written, which can be null.
     */
    public Uri viewIntentProxyUri = Uri.EMPTY;

    private Long tid;

    private String tstoken;

    /**
     * AccountDao.readEntity uses this constructor and then fills every stored field through the
     * setters.
     */
    public Account() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Long getHostAuthKeyRecv() {
        return hostAuthKeyRecv;
    }

    public void setHostAuthKeyRecv(Long hostAuthKeyRecv) {
        this.hostAuthKeyRecv = hostAuthKeyRecv;
    }

    public Long getHostAuthKeySend() {
        return hostAuthKeySend;
    }

    public void setHostAuthKeySend(Long hostAuthKeySend) {
        this.hostAuthKeySend = hostAuthKeySend;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public Integer getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Integer isDefault) {
        this.isDefault = isDefault;
    }

    public Long getTid() {
        return tid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public String getTstoken() {
        return tstoken;
    }

    public void setTstoken(String tstoken) {
        this.tstoken = tstoken;
    }

    //Parcelable

    protected Account(Parcel in) {
        // Reads in exactly the order writeToParcel writes; id, the two host auth keys, flags,
        // isDefault and tid are not in the Parcel, so they stay null in the rebuilt object.
        displayName = in.readString();
        emailAddress = in.readString();
        tstoken = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        composeIntentUri = in.readParcelable(Uri.class.getClassLoader());
        viewIntentProxyUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order without changing the Parcel constructor the same way makes each
        // value land in the wrong field.
        dest.writeString(displayName);
        dest.writeString(emailAddress);
        dest.writeString(tstoken);
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(composeIntentUri, flags);
        dest.writeParcelable(viewIntentProxyUri, flags);
    }

    /**
     * Android uses this CREATOR to rebuild Account objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
