/*
 * Models one mail message for a native mail store: it holds headers, body, flags, dates,
 * recipients and attachments, and moves them between processes through Parcel in a fixed field
 * order. Body and snippet are filled lazily. getBody asks the native layer once the downloaded
 * size matches the full size, and getSnippet builds a snippet from that body while its size is
 * SIZE_EMPTY. Enum fields and dates are stored in compact forms (ordinals and seconds) and
 * converted in the accessors. Draft checks, body and attachment retrieval, attachment changes and
 * delete go through native methods.
 */
package com.valnonix.slim.mail.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.valnonix.slim.common.helpers.TextUtilities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Mail extends BaseItem {

    class MailReference {
        public int mail_id;
        public int mailbox_id;
        String reference;
    }

    /**
     * Stored by ordinal in body_type and restored with values()[...], so reordering these
     * constants changes the meaning of values already stored or parcelled.
     */
    public enum BodyType {
        Snippet,
        PlainText,
        HTML,
        RTF
    }

    /**
     * Stored by ordinal in importance in the same way as BodyType, so the constant order must stay
     * fixed.
     */
    public enum Importance {
        None,
        High,
        Medium,
        Low,
    }

    /**
     * Codes held in status; isDraft treats both DRAFT and UPDATING as draft states.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DRAFT = 1;
    public static final int STATUS_SENDING = 2;
    public static final int STATUS_SENT = 3;
    public static final int STATUS_UPDATING = 4;
    public static final int STATUS_DELETING = 5;
    public static final int STATUS_DELETED = 6;
    public static final int STATUS_PENDING = 7;

    @Retention(RetentionPolicy.SOURCE)
    @interface Status {
    };

    /**
     * Single-bit masks for flags, so several combine with OR and are tested with AND; for example
     * SEEN|FLAGGED is 5, and 5 & FLAG_MASK_SEEN is 1.
     */
    public static final int FLAG_MASK_NONE = 0;
    public static final int FLAG_MASK_SEEN = 1;
    public static final int FLAG_MASK_ANSWERED = 2;
    public static final int FLAG_MASK_FLAGGED = 4;
    public static final int FLAG_MASK_DELETED = 8;
    public static final int FLAG_MASK_DRAFT = 16;
    public static final int FLAG_MASK_MDNSENT = 32;
    public static final int FLAG_MASK_FORWARDED = 64;
    public static final int FLAG_MASK_SUBMITPENDING = 128;
    public static final int FLAG_MASK_SUBMITTED = 256;
    public static final int FLAG_MASK_STAR = 512;

    /**
     * Marks a size as unknown: getBody skips the native load while body_size holds it, and
     * getSnippet rebuilds the snippet while snippet_size holds it.
     */
    public static final int SIZE_EMPTY = -1;

    /**
     * bodyText, appendRefMessageContent, quotedTextOffset and accountUri are not written to the
     * parcel, so a copy made through CREATOR holds their defaults; draftType is written, as the
     * last field.
     */
    public String bodyText;
    public boolean appendRefMessageContent;
    public int quotedTextOffset;
    public Uri accountUri;
    public int draftType;


    /**
     * These three return an empty string whatever the recipient lists hold; the address arrays
     * come from the get*Addresses methods instead.
     */
    public String getBcc() {
        return "";
    }

    public String getTo() {
        return "";
    }

    public String getCc() {
        return "";
    }

    public String getFrom() {
        // Use the first sender, or a placeholder if there is none
        String from = "Unknown";
        for (Recipient r : fromRecipients) {
            from = r.toString();
            break;
        }
        return from;
    }

    public String[] getFromAddresses() {
        return getAddress(fromRecipients);
    }

    public String[] getToAddresses() {
        return getAddress(toRecipients);
    }

    public String[] getCcAddresses() {
        return getAddress(ccRecipients);
    }

    public String[] getBccAddresses() {
        return getAddress(bccRecipients);
    }

    public String[] getReplyToAddresses() {
        return getAddress(replyToRecipients);
    }

    /**
     * Turns each recipient into its toString form and keeps the list order; an empty list gives a
     * zero-length array rather than null.
     */
    private static String[] getAddress(List<Recipient> recipients) {
        int size = recipients.size();
        String[] addresses;
        if (size > 0) {
            addresses = new String[size];
            for (int i = 0; i < size; i++) {
                Recipient recipient = recipients.get(i);
                addresses[i] = recipient.toString();
            }
        } else {
            addresses = new String[0];
        }
        return addresses;
    }

    public String[] getToAddressesUnescaped() {
        return unescapeAddresses(getToAddresses());
    }

    public String[] getCcAddressesUnescaped() {
        return unescapeAddresses(getCcAddresses());
    }

    public String[] getBccAddressesUnescaped() {
        return unescapeAddresses(getBccAddresses());
    }

    public String[] getReplyToAddressesUnescaped() {
        return unescapeAddresses(getReplyToAddresses());
    }

    public String[] getFromAddressesUnescaped() {
        return unescapeAddresses(getFromAddresses());
    }

    private static String[] unescapeAddresses(String[] escaped) {
        String[] unescaped = new String[escaped.length];
        for (int i = 0; i < escaped.length; i++) {
            String escapeMore = escaped[i].replace("<", "&lt;").replace(">", "&gt;");
            unescaped[i] = Html.fromHtml(escapeMore).toString();
        }
        return unescaped;
    }

    /**
     * Dates are held in seconds, snippet_size and body_size may hold SIZE_EMPTY, body_type and
     * importance hold enum ordinals, and flags holds FLAG_MASK_ bits.
     */
    private String subject;
    private String snippet;
    private int snippet_size;
    private String body;
    private int body_type;
    private int body_downloaded;
    private int body_size;
    private int flags;
    private int importance;
    private int priority;
    private long send_date;
    private long recv_date;
    private long date;
    private ArrayList<Recipient> fromRecipients;
    private ArrayList<Recipient> toRecipients;
    private ArrayList<Recipient> ccRecipients;
    private ArrayList<Recipient> bccRecipients;
    private ArrayList<Recipient> replyToRecipients;
    private ArrayList<Recipient> recipients;
    private ArrayList<Attachment> attachments;
    private int folder_id;
    private int status;
    private int thread_id;
    private int original_id;

    /**
     * Leaves every list null and every number zero, so snippet_size is not SIZE_EMPTY, and
     * getSnippet returns the stored snippet until setSnippetSize(SIZE_EMPTY) is called.
     */
    public Mail() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the BaseItem part; a
     * change on either side must be mirrored on the other.
     */
    protected Mail(Parcel in) {
        super(in);
        subject = in.readString();
        snippet = in.readString();
        snippet_size = in.readInt();
        body = in.readString();
        body_type = in.readInt();
        body_downloaded = in.readInt();
        body_size = in.readInt();
        flags = in.readInt();
        importance = in.readInt();
        priority = in.readInt();
        send_date = in.readLong();
        recv_date = in.readLong();
        date = in.readLong();
        fromRecipients = in.createTypedArrayList(Recipient.CREATOR);
        toRecipients = in.createTypedArrayList(Recipient.CREATOR);
        ccRecipients = in.createTypedArrayList(Recipient.CREATOR);
        bccRecipients = in.createTypedArrayList(Recipient.CREATOR);
        replyToRecipients = in.createTypedArrayList(Recipient.CREATOR);
        recipients = in.createTypedArrayList(Recipient.CREATOR);
        attachments = in.createTypedArrayList(Attachment.CREATOR);
        folder_id = in.readInt();
        status = in.readInt();
        thread_id = in.readInt();
        original_id = in.readInt();
        draftType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(subject);
        dest.writeString(snippet);
        dest.writeInt(snippet_size);
        dest.writeString(body);
        dest.writeInt(body_type);
        dest.writeInt(body_downloaded);
        dest.writeInt(body_size);
        // this.flags is needed because the parameter named flags shadows the field.
        dest.writeInt(this.flags);
        dest.writeInt(importance);
        dest.writeInt(priority);
        dest.writeLong(send_date);
        dest.writeLong(recv_date);
        dest.writeLong(date);
        dest.writeTypedList(fromRecipients);
        dest.writeTypedList(toRecipients);
        dest.writeTypedList(ccRecipients);
        dest.writeTypedList(bccRecipients);
        dest.writeTypedList(replyToRecipients);
        dest.writeTypedList(recipients);
        dest.writeTypedList(attachments);
        dest.writeInt(folder_id);
        dest.writeInt(status);
        dest.writeInt(thread_id);
        dest.writeInt(original_id);
        dest.writeInt(draftType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Mail> CREATOR = new Parcelable.Creator<Mail>() {
        @Override
        public Mail createFromParcel(Parcel in) {
            return new Mail(in);
        }

        @Override
        public Mail[] newArray(int size) {
            return new Mail[size];
        }
    };

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public int getSnippetSize() {
        return this.snippet_size;
    }

    public void setSnippetSize(int size) {
        this.snippet_size = size;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * A stored ordinal outside BodyType's range throws ArrayIndexOutOfBoundsException.
     */
    public BodyType getBodyType() {
        return BodyType.values()[body_type];
    }

    public void setBodyType(BodyType body_type) {
        this.body_type = body_type.ordinal();
    }

    public int getBodyDownloadedSize() {
        return this.body_downloaded;
    }

    public void setBodyDownloadedSize(int body_downloaded) {
        this.body_downloaded = body_downloaded;
    }

    public int getBodySize() {
        return this.body_size;
    }

    public void setBodySize(int body_size) {
        this.body_size = body_size;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Both conditions must hold: the status is DRAFT or UPDATING, and the native layer also
     * reports a draft. Short-circuiting skips the native call when the status check fails.
     */
    public boolean isDraft() {
        return (status == STATUS_DRAFT || status == STATUS_UPDATING) && nativeIsDraft();
    }

    public Importance getImportance() {
        return Importance.values()[importance];
    }

    public void setImportance(Importance importance) {
        this.importance = importance.ordinal();
    }

    /**
     * Converts the stored seconds to milliseconds. The setters divide by 1000 and drop sub-second
     * parts: setSendDate(1500) stores 1, and getSendDate then returns 1000.
     */
    public long getSendDate() {
        return send_date * 1000L;
    }

    public void setSendDate(long send_date) {
        this.send_date = send_date / 1000L;
    }

    public long getRecieveDate() {
        return recv_date * 1000L;
    }

    public void setReceiveDate(long recv_date) {
        this.recv_date = recv_date / 1000L;
    }

    public long getCreateDate() {
        return date * 1000L;
    }

    public void setCreateDate(long date) {
        this.date = date / 1000L;
    }

    public ArrayList<Recipient> getFromRecipients() {
        return fromRecipients;
    }

    public ArrayList<Recipient> getToRecipients() {
        return toRecipients;
    }

    public ArrayList<Recipient> getCcRecipients() {
        return ccRecipients;
    }

    public ArrayList<Recipient> getBccRecipients() {
        return bccRecipients;
    }

    public ArrayList<Recipient> getReplyToRecipients() {
        return replyToRecipients;
    }

    public void setRecipients(ArrayList<Recipient> recipients) {
        this.recipients = recipients;
    }

    /**
     * A null list counts as having no attachments.
     */
    public boolean hasAttachments() {
        return this.attachments != null && !this.attachments.isEmpty();
    }

    public ArrayList<Attachment> getAttachments() {
        return this.attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public int getFolderId() {
        return this.folder_id;
    }

    public void setFolderId(int folder_id) {
        this.folder_id = folder_id;
    }

    @Status
    public int getStatus() {
        return status;
    }

    public void setStatus(@Status int status) {
        this.status = status;
    }

    public int getThreadId() {
        return this.thread_id;
    }

    public void setThreadId(int thread_id) {
        this.thread_id = thread_id;
    }

    public int getOriginalId() {
        return this.original_id;
    }

    public void setOriginalId(int original_id) {
        this.original_id = original_id;
    }

    public String getSpamWarningString() {
        return null;
    }

    public boolean isFlaggedCalendarInvite() {
        return false;
    }

    public String getViaDomain() {
        return null;
    }

    public int asyncRetrieveBody(int type) {
        return nativeAsyncRetrieveBody(type);
    }

    public int asyncRetrieveAttachment(Attachment attachment) {
        return nativeAsyncRetrieveAttachment(attachment);
    }

    /**
     * The id returned by the native add becomes the attachment's client id, so the passed
     * attachment is changed in place.
     */
    public void addAttachment(Attachment attachment) {
        int id = nativeAddAttachment(attachment);
        attachment.setClientId(id);
    }

    public int removeAttachment(int attachmentId) {
        return nativeRemoveAttachment(attachmentId);
    }

    public int delete() {
        return nativeDelete();
    }

    private native int nativeDelete();

    /**
     * Loads from the native store only when the body is fully downloaded (body_size equals
     * body_downloaded and is not SIZE_EMPTY) and no text is held yet. A loaded body stays in body,
     * so later calls skip the native call. Otherwise the current field, possibly null, is
     * returned.
     */
    public String getBody() {
        if (body_size != SIZE_EMPTY && body_size == body_downloaded) {
            if (TextUtils.isEmpty(body)) {
                body = nativeGetBody();
            }
        }
        return body;
    }

    private native String nativeGetBody();

    /**
     * Rebuilds the snippet from getBody only while snippet_size is SIZE_EMPTY. A non-empty result
     * records its length, which stops later rebuilds. An empty or null result leaves SIZE_EMPTY,
     * so the next call tries again, for example after the body has downloaded.
     */
    public String getSnippet() {
        if (snippet_size == SIZE_EMPTY) {
            snippet = TextUtilities.makeSnippetFromHtmlText(getBody());
            if (!TextUtils.isEmpty(snippet)) {
                snippet_size = snippet.length();
            }
        }
        return snippet;
    }

    private native String nativeGetSnippet();

    /**
     * Tests the SEEN bit; comparing the result with 1 works because that mask's value is 1, so
     * flags 5 gives 5 & 1 = 1.
     */
    public boolean isRead() {
        return (flags & FLAG_MASK_SEEN) == 1;
    }

    private native boolean nativeIsRead();

    private native boolean nativeIsStarred();

    private native boolean nativeIsDraft();

    private native int nativeAsyncRetrieveBody(int type);

    private native int nativeAsyncRetrieveAttachment(Attachment attachment);

    private native int nativeSetRead(boolean read);

    private native int nativeSetStarred(boolean isStarred);

    private native int nativeAddAttachment(Attachment attachment);

    private native int nativeRemoveAttachment(int attachmentId);

}
