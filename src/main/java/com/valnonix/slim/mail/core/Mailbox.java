/*
 * Holds one mail account's settings and carries them across Parcel in a fixed field order: account
 * type, vendor code, login, display name, address, password, receive and send servers with ports
 * and connection types, and signature. Enum settings are stored as ordinals and rebuilt with
 * values(), so reordering an enum changes what stored numbers mean. The native methods act on the
 * account itself. They start and stop it, read folders, threads, mails and attachments, send a
 * mail, save a draft and check the account.
 */
package com.valnonix.slim.mail.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class Mailbox extends BaseItem {

    /**
     * Source-only annotation for vendor codes; because the Vendor_ constants are private,
     * setVendor takes a plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Vendor {}

    /**
     * Vendor codes held in vendor; Vendor_Undefine, 0, is also the value in a freshly constructed
     * Mailbox.
     */
    private static final int Vendor_Undefine = 0;
    private static final int Vendor_Office365 = 1;
    private static final int Vendor_Outlook = 2;
    private static final int Vendor_Gmail = 3;
    private static final int Vendor_QQEnterprise = 4;
    private static final int Vendor_163 = 5;
    private static final int Vendor_Aliyun = 6;

    /**
     * Stored by ordinal in type; Undefine is ordinal 0, so a new Mailbox reports Undefine.
     */
    public enum Type {
        Undefine,
        EAS,
        GmailAPI,
        IMAP,
    }

    /**
     * Used for both the receive and send links, stored by ordinal in recv_type and send_type;
     * Clear is ordinal 0, the value of a new Mailbox.
     */
    public enum ConnectionType {
        Clear,//no use ssl and tls
        Ssl,
        Tls,
        StartTls,//start tls commands, non ssl
    }

    private int type;
    private int vendor;
    private String login_name;
    private String name;
    private String mailbox;
    private String password;
    private String recv_server;
    private int recv_port;
    private int recv_type;
    private String send_server;
    private int send_port;
    private int send_type;
    private String signature;

    /**
     * Reads in exactly the order writeToParcel writes, after the BaseItem part; both sides must
     * change together.
     */
    protected Mailbox(Parcel in) {
        super(in);
        type = in.readInt();
        vendor = in.readInt();
        login_name = in.readString();
        name = in.readString();
        mailbox = in.readString();
        password = in.readString();
        recv_server = in.readString();
        recv_port = in.readInt();
        recv_type = in.readInt();
        send_server = in.readString();
        send_port = in.readInt();
        send_type = in.readInt();
        signature = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
        dest.writeInt(vendor);
        dest.writeString(login_name);
        dest.writeString(name);
        dest.writeString(mailbox);
        dest.writeString(password);
        dest.writeString(recv_server);
        dest.writeInt(recv_port);
        dest.writeInt(recv_type);
        dest.writeString(send_server);
        dest.writeInt(send_port);
        dest.writeInt(send_type);
        dest.writeString(signature);
    }

    public static final Parcelable.Creator<Mailbox> CREATOR = new Parcelable.Creator<Mailbox>() {
        @Override
        public Mailbox createFromParcel(Parcel in) {
            return new Mailbox(in);
        }

        @Override
        public Mailbox[] newArray(int size) {
            return new Mailbox[size];
        }
    };

    public Mailbox() {

    }

    /**
     * A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, as in the
     * two connection-type getters.
     */
    public Type getType() {
        return Type.values()[this.type];
    }

    public void setType(Type type) {
        this.type = type.ordinal();
    }

    public int getVendor() {
        return vendor;
    }

    public void setVendor(int vendor) {
        this.vendor = vendor;
    }

    public String getLoginName() {
        return login_name;
    }

    public void setLoginName(String loginName) {
        this.login_name = loginName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMailbox() {
        return mailbox;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getReceiveServer() {
        return recv_server;
    }

    public void setReceiveServer(String recv_server) {
        this.recv_server = recv_server;
    }

    public int getReceivePort() {
        return recv_port;
    }

    public void setReceivePort(int recv_port) {
        this.recv_port = recv_port;
    }

    public ConnectionType getReceiveConnectionType() {
        return ConnectionType.values()[recv_type];
    }

    public void setReceiveConnectionType(ConnectionType recv_type) {
        this.recv_type = recv_type.ordinal();
    }

    public String getSendServer() {
        return send_server;
    }

    public void setSendServer(String send_server) {
        this.send_server = send_server;
    }

    public int getSendPort() {
        return send_port;
    }

    public void setSendPort(int send_port) {
        this.send_port = send_port;
    }

    public ConnectionType getSendConnectionType() {
        return ConnectionType.values()[send_type];
    }

    public void setSendConnectionType(ConnectionType send_type) {
        this.send_type = send_type.ordinal();
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public native int start();

    public native int startWithArgs(boolean popAccount, int intervalMinutes, int minutesSinceLastSync);

    public native int stop();

    private native int asyncRetrieveFolderHierarchy();

    public native int queryFolderId(int folderType);

    public native ArrayList<Folder> getFolders(boolean synchedOnly);

    public native Folder getFolder(int id);

    public native MailThread getThread(int id);

    public native ArrayList<Integer> getThreadIds();

    public native ArrayList<Integer> getAttachmentIds();

    public native ArrayList<Integer> getMailIdsFromThread(int id);

    public native Mail getMail(int id);

    public native Attachment getAttachment(int id);

    public native ArrayList<MailThreadInfo> getThreadInfosByFolderId(int folderId);

    public native int clear();

    public native int sendMail(int id);

    /**
     * Takes the Mail object itself, whereas sendMail takes only a mail id.
     */
    public native int saveToDraft(Mail mail_data);

    public native int asyncCheckAccount(boolean okIfUserAlreadyExists);
}
