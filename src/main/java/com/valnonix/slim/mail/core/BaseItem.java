/*
 * Common base for Parcelable mail items, holding client, server, class and mailbox ids plus raw
 * text, and ordering items by client id.
 */
package com.valnonix.slim.mail.core;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseItem implements Parcelable, Comparable<BaseItem> {

    protected int client_id;
    protected int server_id;
    protected String class_id;
    protected int mailbox_id;
    protected String raw;

    protected BaseItem() {
    }

    /**
     * Subclasses call this first in their parcel constructors and call super.writeToParcel first
     * when writing, so the base fields lead in the same order on both sides.
     */
    protected BaseItem(Parcel in) {
        client_id = in.readInt();
        server_id = in.readInt();
        class_id = in.readString();
        mailbox_id = in.readInt();
        raw = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(client_id);
        parcel.writeInt(server_id);
        parcel.writeString(class_id);
        parcel.writeInt(mailbox_id);
        parcel.writeString(raw);
    }

    @Override
    public int compareTo(BaseItem other) {
        if (client_id < other.client_id) {
            return -1;
        } else if (client_id == other.client_id) {
            return 0;
        } else {
            return 1;
        }
    }

    public int getClientId() {
        return client_id;
    }

    public void setClientId(int client_id) {
        this.client_id = client_id;
    }

    public int getServerId() {
        return server_id;
    }

    public void setServerId(int server_id) {
        this.server_id = server_id;
    }

    public String getClassId() {
        return class_id;
    }

    public void setClassId(String class_id) {
        this.class_id = class_id;
    }

    public int getMailboxId() {
        return mailbox_id;
    }

    public void setMailboxId(int mailbox_id) {
        this.mailbox_id = mailbox_id;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
