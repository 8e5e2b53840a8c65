/*
 * Represents one mail thread. The parcelled fields summarise its latest mail (subject, snippet,
 * dates, id, seen state), while counts, stars, read state, recipients, moves and deletes are
 * fetched from the native layer per folder. loadMails fills cachedMails with Mail objects keyed by
 * mail id for one folder. getCachedMails, getCachedMail and isRemote read only what the last
 * loadMails or clearCache left there. The cache is not parcelled, so an unparcelled thread starts
 * with an empty one.
 */
package com.valnonix.slim.mail.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;

public class MailThread extends BaseItem {

    /**
     * Upper bound passed to the native snippet call by getSnippet.
     */
    private static final int MAX_SIZE = 150;

    private String subject;
    private String snippet;
    private long create_date;
    private long update_date;
    /**
     * Id and date, in seconds, of the latest mail; isLast compares against mail_id, and
     * getLastMailDate scales mail_date to milliseconds.
     */
    private int mail_id;
    private long mail_date;
    private boolean seen;

    /**
     * Keyed by mail id; it starts with capacity 1 and grows as loadMails adds entries.
     */
    private SparseArray<Mail> cachedMails = new SparseArray<>(1);

    public MailThread() {

    }

    /**
     * Reads in the order writeToParcel writes; seen travels as a byte, where any nonzero value
     * means true.
     */
    protected MailThread(Parcel in) {
        super(in);
        subject = in.readString();
        snippet = in.readString();
        create_date = in.readLong();
        update_date = in.readLong();
        mail_id = in.readInt();
        mail_date = in.readLong();
        seen = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(subject);
        dest.writeString(snippet);
        dest.writeLong(create_date);
        dest.writeLong(update_date);
        dest.writeInt(mail_id);
        dest.writeLong(mail_date);
        dest.writeByte((byte) (seen ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MailThread> CREATOR = new Parcelable.Creator<MailThread>() {
        @Override
        public MailThread createFromParcel(Parcel in) {
            return new MailThread(in);
        }

        @Override
        public MailThread[] newArray(int size) {
            return new MailThread[size];
        }
    };

    /**
     * Clears first so mails from an earlier folder do not linger. A repeated id in the native list
     * is loaded only once because indexOfKey finds it, and a null id list leaves the cache empty.
     * Returns the live cache, not a copy, so a later clearCache or loadMails changes what callers
     * hold.
     */
    public SparseArray<Mail> loadMails(int folderId) {
        cachedMails.clear();
        ArrayList<Integer> ids = nativeGetMailIds(folderId);
        if(ids != null) {
            for(int i: ids) {
                if(cachedMails.indexOfKey(i) < 0) {
                    cachedMails.put(i, nativeGetMail(i));
                }
            }
        }
        return cachedMails;
    }

    public SparseArray<Mail> getCachedMails() {
        return this.cachedMails;
    }

    public void clearCache() {
        cachedMails.clear();
        System.gc();
    }

    /**
     * True when any cached mail has fewer downloaded body bytes than its size, for example 0 of
     * 2048; an empty cache gives false.
     */
    public boolean isRemote() {
        boolean isRemote = false;

        final int size = cachedMails.size();
        for (int i = 0; i < size; i++) {
            Mail mail = cachedMails.valueAt(i);
            if(mail.getBodyDownloadedSize() != mail.getBodySize()) {
                isRemote = true;
            }
        }
        return isRemote;
    }

    public Mail getCachedMail(int mailId) {
        return cachedMails.get(mailId);
    }

    public int getMailCount(int folderId) {
        return nativeGetMailCount(folderId);
    }

    private native int nativeGetMailCount(int folderId);

    public int getUnreadMailCount(int folderId) {
        return nativeGetUnreadMailCount(folderId);
    }

    private native int nativeGetUnreadMailCount(int folderId);

    public int getStarredMailCount(int folderId) {
        return nativeGetStarredMailCount(folderId);
    }

    private native int nativeGetStarredMailCount(int folderId);

    public int getAttachmentCount(int folderId) {
        return nativeGetAttachmentCount(folderId);
    }

    private native int nativeGetAttachmentCount(int folderId);

    public long getLastMailDate() {
        return mail_date * 1000L;
    }

    public ArrayList<Recipient> getRecipients(Recipient.Type type) {
        return nativeGetLastMailRecipients(type.ordinal());
    }

    private native ArrayList<Recipient> nativeGetLastMailRecipients(int recipientType);

    public boolean isDraft() {
        return nativeIsDraft();
    }

    private native boolean nativeIsDraft();

    public int getLastMailId() {
        return mail_id;
    }

    private native ArrayList<Integer> nativeGetMailIds(int folderId);

    private native Mail nativeGetMail(int mailId);

    public String getSubject() {
        return subject;
    }

    public String getSnippet() {
        return nativeGetLastMailSnippet(MAX_SIZE);
    }

    private native String nativeGetLastMailSnippet(int maxSize);

    public int asyncRetrieveSnippet() {
        return nativeAsyncRetrieveLastMailSnippet();
    }

    private native int nativeAsyncRetrieveLastMailSnippet();

    public boolean isImportant() {
        return false;
    }

    /**
     * Starred when at least one mail in the folder is starred, by the native count; isRead
     * likewise holds only when the folder's unread count is zero.
     */
    public boolean isStarred(int folder_id) {
        return nativeGetStarredMailCount(folder_id) > 0;
    }

    public void setStarred(boolean starred, int folder_id) {
        nativeSetStar(starred, folder_id);
    }

    private native int nativeSetStar(boolean starred, int folder_id);

    public int getSendingState() {
        return 0;
    }

    public boolean hasSenders() {
        return true;
    }

    public int getDraftCount() {
        return 0;
    }

    public void setRead(boolean read, int folder_id) {
        nativeSetRead(read, folder_id);
    }

    private native int nativeSetRead(boolean read, int folder_id);

    public boolean isRead(int folder_id) {
        return nativeGetUnreadMailCount(folder_id) == 0;
    }

    public boolean isLast(int mail_id) {
        return this.mail_id == mail_id;
    }

    public int delete(int folder_id) {
        return nativeAsyncDelete(folder_id);
    }

    private native int nativeAsyncDelete(int folder_id);

    /**
     * Passes 0 as the previous folder id to the native move.
     */
    public int moveToFolder(int folder_id) {
        return nativeAsyncMove(0, folder_id);
    }

    private native int nativeAsyncMove(int last_folder_id, int new_folder_id);
}
