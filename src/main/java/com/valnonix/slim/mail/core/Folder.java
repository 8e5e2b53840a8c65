/*
 * Describes one mail folder as a Parcelable item: parent id, path, name, a type code, a flag
 * bitmask, a syncing marker and a capability bitmask. The type, flags and capability are plain
 * ints whose allowed values are checked only at compile time through the IntDef annotations. Two
 * folders are equal, and hash alike, when their client ids match, in line with the base class
 * ordering. Mail, thread and sync operations are declared native.
 */
package com.valnonix.slim.mail.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class Folder extends BaseItem {

    /**
     * Codes 0 through 21 are each used once, but the numbers do not follow the order of the names,
     * for example UserGeneric is 1 and UserJournal is 18.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({None, DefaultInbox, DefaultDrafts, DefaultDeletedItems, DefaultSentItems,
            DefaultOutbox, DefaultJunk, DefaultArchive, DefaultTasks, DefaultCalendar,
            DefaultContacts, DefaultNotes, DefaultJournal, RecipientInfoCache, UserMail,
            UserCalendar, UserContacts, UserTasks, Unknown, UserNotes, UserJournal,
            UserGeneric})
    public @interface Type {}

    public static final int None = 0;
    public static final int DefaultInbox = 2;
    public static final int DefaultDrafts = 3;
    public static final int DefaultDeletedItems = 4;
    public static final int DefaultSentItems = 5;
    public static final int DefaultOutbox = 6;
    public static final int DefaultJunk = 7;
    public static final int DefaultArchive = 8;
    public static final int DefaultTasks = 9;
    public static final int DefaultCalendar = 10;
    public static final int DefaultContacts = 11;
    public static final int DefaultNotes = 12;
    public static final int DefaultJournal = 13;
    public static final int RecipientInfoCache = 21;
    public static final int UserMail = 14;
    public static final int UserCalendar = 15;
    public static final int UserContacts = 16;
    public static final int UserTasks = 17;
    public static final int Unknown = 20;
    public static final int UserNotes = 19;
    public static final int UserJournal = 18;
    public static final int UserGeneric = 1;

    /**
     * Capability bits can be combined; Capability_ALL is 1 | 2 = 3, the two other bits together.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = { Capability_None, Capability_Mail, Capability_Folder,
            Capability_ALL}, flag = true)
    public @interface Capability {}

    public static final int Capability_None = 0;
    public static final int Capability_Mail = 1;
    public static final int Capability_Folder = 1 << 1;
    public static final int Capability_ALL = Capability_Mail | Capability_Folder;

    /**
     * Flags are single bits meant to be ORed together; FLAG_ALL, FLAG_FLAGGED and FLAG_SPAM share
     * their bits with FLAG_ALLMAIL, FLAG_STARRED and FLAG_JUNK, so a stored value cannot tell the
     * aliases apart.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = { FLAG_NONE, FLAG_MARKED, FLAG_UNMARKED, FLAG_NO_SELECT, FLAG_NO_INFERIORS,
            FLAG_ALLMAIL, FLAG_INBOX, FLAG_SENTMAIL, FLAG_STARRED, FLAG_FLAGGED, FLAG_DRAFTS,
            FLAG_TRASH, FLAG_JUNK, FLAG_IMPORTANT, FLAG_ARCHIVE, FLAG_TYPE_MASK}, flag = true)
    public @interface Flag {}

    public static final int FLAG_NONE = 0;
    public static final int FLAG_MARKED = 1;
    public static final int FLAG_UNMARKED = 1 << 1;
    public static final int FLAG_NO_SELECT = 1 << 2;
    public static final int FLAG_NO_INFERIORS = 1 << 3;
    public static final int FLAG_ALLMAIL = 1 << 7;
    public static final int FLAG_ALL = FLAG_ALLMAIL;
    public static final int FLAG_INBOX = 1 << 4;
    public static final int FLAG_SENTMAIL = 1 << 5;
    public static final int FLAG_STARRED = 1 << 6;
    public static final int FLAG_FLAGGED = FLAG_STARRED;
    public static final int FLAG_DRAFTS = 1 << 9;
    public static final int FLAG_TRASH = 1 << 8;
    public static final int FLAG_JUNK = 1 << 10;
    public static final int FLAG_SPAM = FLAG_JUNK;
    public static final int FLAG_IMPORTANT = 1 << 11;
    public static final int FLAG_ARCHIVE = 1 << 12;
    /**
     * 用于过滤定义好的文件夹类型（INBAOX/TRASH...）的掩码
     */
    public static final int FLAG_TYPE_MASK = 0x1FF0;

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override public Folder createFromParcel(Parcel source) { return new Folder(source); }
        @Override public Folder[] newArray(int size) { return new Folder[size]; }
    };

    private int parent_id;
    private String path;
    private String name;
    private
    @Type
    int type;
    private
    @Flag
    int flags;
    private boolean syncing;
    private
    @Capability
    int capability;

    public Folder() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the base fields first, then the Folder fields in the same order the private
        // Parcel constructor reads them back.
        super.writeToParcel(parcel, i);
        parcel.writeInt(parent_id);
        parcel.writeString(path);
        parcel.writeString(name);
        parcel.writeInt(type);
        parcel.writeInt(flags);
        parcel.writeInt(syncing ? 1 : 0);
        parcel.writeInt(capability);
    }

    private Folder(Parcel in) {
        super(in);
        parent_id = in.readInt();
        path = in.readString();
        name = in.readString();
        type = in.readInt();
        flags = in.readInt();
        // syncing is true only for exactly 1, matching the 1 or 0 written by writeToParcel.
        syncing = in.readInt() == 1;
        capability = in.readInt();
    }

    public int getParentId() {
        return parent_id;
    }

    public void setParentId(int parent_id) {
        this.parent_id = parent_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(@Type int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(@Flag int flags) {
        this.flags = flags;
    }

    public String getPath() {
        return path;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public int getCapability() {
        return capability;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Folder folder = (Folder) o;

        // Identity is the client id alone, matching compareTo, so folders with the same id but
        // different names or flags are equal and count as one entry in hash-based sets.
        return client_id == folder.client_id;
    }

    @Override
    public int hashCode() {
        // The client id is already an int, so the cast changes nothing, and equal folders always
        // hash alike.
        return (int) client_id;
    }

    /**
     * Declared native, so each of these bodies runs in a library reached through JNI; a call made
     * before that library is loaded throws UnsatisfiedLinkError.
     */
    public native ArrayList<Integer> getMailIds();

    public native Mail getMail(int clientId);

    public native ArrayList<MailThreadInfo> getThreadInfos();

    public native MailThread getThread(int threadId);

    public native int asyncRetrieveMails(int count, boolean more);

    public native int sync();

    public native int stop();
}
