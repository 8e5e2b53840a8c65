/*
 * Holds one address on a mail: its role such as To, Cc or From, the email, display name and
 * avatar, and the ids of the client, mailbox and mail it belongs to. The role is kept as the
 * enum's ordinal int, so it crosses a Parcel as a plain int. toString renders the name and address
 * in the usual header form.
 */
package com.valnonix.slim.mail.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.util.Rfc822Token;

public class Recipient implements Parcelable{
    public static final Creator<Recipient> CREATOR = new Creator<Recipient>() {
        @Override
        public Recipient createFromParcel(Parcel in) {
            return new Recipient(in);
        }

        @Override
        public Recipient[] newArray(int size) {
            return new Recipient[size];
        }
    };
    /**
     * The ids default to 0 and the strings to null until set; the Type constructors fill only the
     * role, email and display name.
     */
    private int client_id;
    private int mailbox_id;
    private int mail_id;
    private int recipient_type;
    private String email;
    private String display_name;
    private String avatar;

    private Recipient()
    {

    }

    public Recipient(Type type, String email) {
        this(type, email, "");
    }

    public Recipient(Type type, String email, String displayName) {

        // Stored as an ordinal, so reordering or inserting Type constants changes what saved ints
        // mean; getType indexes values() and throws ArrayIndexOutOfBoundsException for any int
        // outside 0 to 6.
        recipient_type = type.ordinal();
        this.email = email;
        this.display_name= displayName;
    }


    public int getClientId() {
        return client_id;
    }

    public void setClientId(int clientId) {
        this.client_id = clientId;
    }

    public int getMailboxId() {
        return mailbox_id;
    }

    public void setMailboxId(int mailboxId) {
        this.mailbox_id = mailboxId;
    }

    public int getMailId() {
        return mail_id;
    }

    public void setMailId(int mailId) {
        this.mail_id = mailId;
    }

    public Type getType() {
        return Type.values()[recipient_type];
    }

    public void setType(Type type) {
        this.recipient_type = type.ordinal();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String displayName) {
        this.display_name= displayName;
    }
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Reads in exactly the order writeToParcel writes: three ids, the type int, then email,
     * display name and avatar; a new field must be added to both in the same place.
     */
    protected Recipient(Parcel in) {
        client_id = in.readInt();
        mailbox_id = in.readInt();
        mail_id = in.readInt();
        recipient_type = in.readInt();
        email = in.readString();
        display_name= in.readString();
        avatar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(client_id);
        parcel.writeInt(mailbox_id);
        parcel.writeInt(mail_id);
        parcel.writeInt(recipient_type);
        parcel.writeString(email);
        parcel.writeString(display_name);
        parcel.writeString(avatar);
    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        if (display_name!= null && display_name.length() != 0) {
            result.append(Rfc822Token.quoteNameIfNecessary(display_name));
            result.append(' ');
        }
        if (email != null && email.length() != 0) {
            result.append('<');
            result.append(email);
            result.append('>');
        }
        return result.toString();
    }

    public enum Type {
        To, Cc, Bcc, From, ReplyTo, Forward, Sender
    }
}
