/*
 * Holds one mail account's settings. It is parcelable for passing between Android components and
 * is deserialized from JSON by MailboxProfileDeserializer. Server settings exist in two forms: URI
 * template strings, and HostAuth objects. The HostAuth objects are either set directly or parsed
 * lazily from the templates on first access and then cached. Profiles are ordered, compared and
 * hashed by address alone.
 */
package com.valnonix.slim.common.models.mail;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valnonix.slim.common.helpers.MailboxProfileDeserializer;
import com.valnonix.slim.im.common.provider.HostAuth;
import com.google.common.base.Strings;

import java.net.URISyntaxException;

@JsonDeserialize(using = MailboxProfileDeserializer.class)
public class MailboxProfile implements Comparable<MailboxProfile>, Parcelable {
    public String address;
    public String password;

    public String displayName;

    public String protocol;

    public String provider;

    public long updatedTime;

    public String incomingUriTemplate;

    public String outgoingUriTemplate;

    private HostAuth sendAuth;
    private HostAuth recvAuth;

    public MailboxProfile() {

    }

    /**
     * Setting a HostAuth directly means getSendAuth returns it without looking at
     * outgoingUriTemplate.
     */
    public void setSendAuth(HostAuth hostAuth) {
        sendAuth = hostAuth;
    }

    public void setRecvAuth(HostAuth hostAuth) {
        recvAuth = hostAuth;
    }

    /**
     * Returns the cached HostAuth, or parses outgoingUriTemplate on the first call. A null or
     * empty template gives null. A URISyntaxException also gives null and leaves the field null,
     * so the next call tries parsing again.
     */
    public HostAuth getSendAuth() {
        if (sendAuth == null && !Strings.isNullOrEmpty(outgoingUriTemplate)) {
            sendAuth = new HostAuth();
            try {
                HostAuth.setHostAuthFromString(sendAuth, outgoingUriTemplate);
            } catch (URISyntaxException e) {
                sendAuth = null;
            }
        }
        return sendAuth;
    }

    /**
     * Uses the same lazy parse-and-cache logic as getSendAuth, but reads incomingUriTemplate and
     * fills recvAuth.
     */
    public HostAuth getRecvAuth() {
        if (recvAuth == null && !Strings.isNullOrEmpty(incomingUriTemplate)) {
            recvAuth = new HostAuth();
            try {
                HostAuth.setHostAuthFromString(recvAuth, incomingUriTemplate);
            } catch (URISyntaxException e) {
                recvAuth = null;
            }
        }
        return recvAuth;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The HostAuth objects are not
     * parcelled, so an unparcelled copy rebuilds them from the templates when they are first
     * requested.
     */
    protected MailboxProfile(Parcel in) {
        address = in.readString();
        password = in.readString();
        displayName = in.readString();
        protocol = in.readString();
        provider = in.readString();
        updatedTime = in.readLong();
        incomingUriTemplate = in.readString();
        outgoingUriTemplate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(password);
        dest.writeString(displayName);
        dest.writeString(protocol);
        dest.writeString(provider);
        dest.writeLong(updatedTime);
        dest.writeString(incomingUriTemplate);
        dest.writeString(outgoingUriTemplate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MailboxProfile> CREATOR = new Parcelable.Creator<MailboxProfile>() {
        @Override
        public MailboxProfile createFromParcel(Parcel in) {
            return new MailboxProfile(in);
        }

        @Override
        public MailboxProfile[] newArray(int size) {
            return new MailboxProfile[size];
        }
    };

    @Override
    public int compareTo(MailboxProfile another) {
        return address.compareToIgnoreCase(another.address);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MailboxProfile that = (MailboxProfile) o;

        // Equality, like hashCode below, uses only address with case respected. Profiles that
        // differ in password or servers are still equal.
        return address.equals(that.address);

    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
