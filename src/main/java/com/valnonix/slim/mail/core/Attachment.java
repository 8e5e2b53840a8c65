/*
 * Models one mail attachment as a Parcelable item: its metadata (name, date, MIME type, three
 * sizes, encoding, content id, inline flag, owning mail id), plus a download state and destination
 * held in public fields. A non-empty file path marks the download as finished. That path is a bare
 * file name, resolved under the app's private "NPL" directory in an "attachs" subfolder.
 * getContentUri turns it into a file Uri once the file exists, and copyToExternal copies it into
 * the external files directory under the attachment's name. The status checks combine state,
 * destination and file path.
 */
package com.valnonix.slim.mail.core;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Attachment extends BaseItem {

    /**
     * Stored as its ordinal in the encoding field, so the order of constants is part of the parcel
     * format; reordering or inserting constants changes how stored values decode.
     */
    public enum EncodingType {

        Encoding_7Bit,

        Encoding_8Bit,

        Encoding_Binary,

        Encoding_Base64,

        Encoding_QuotedPrintable,

        Encoding_Other,

        Encoding_UUEncode
    }

    /**
     * Values for the public state field; of these, only FAILED, DOWNLOADING, SAVED and PAUSED are
     * tested by the checks below.
     */
    public static final int NOT_SAVED = 0;
    public static final int FAILED = 1;
    public static final int DOWNLOADING = 2;
    public static final int SAVED = 3;
    public static final int REDOWNLOADING = 4;
    public static final int PAUSED = 5;

    public static final int CACHE = 0;
    public static final int EXTERNAL = 1;

    public static final String ANDROID_ARCHIVE = "application/vnd.android.package-archive";

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override public Attachment createFromParcel(Parcel in) { return new Attachment(in); }
        @Override public Attachment[] newArray(int size) { return new Attachment[size]; }
    };

    private String name;
    private long date;
    private String mime_type;
    /**
     * 附件的网络大小
     */
    private long size;
    /**
     * 附件解码后的文件大小
     */
    private long decoded_size;
    /**
     * 已下载的附件的文件大小
     */
    private long download_size;
    /**
     * 下载完成的文件保存在本地的文件路径
     */
    private String file_path;
    private String content_id;
    private int encoding;
    private boolean isinline;
    /**
     * 附件是在哪个邮件中引用的邮件的id
     */
    private int mail_id;

    /**
     * state, destination and contentUri are not written to the parcel, so a copy rebuilt through
     * CREATOR comes back with state NOT_SAVED, destination CACHE and no cached Uri.
     */
    public int state;
    public int destination = CACHE;

    private Uri contentUri;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the base fields, so a
     * change to one side must be mirrored on the other; the inline flag travels as an int, where
     * any nonzero value means true.
     */
    protected Attachment(Parcel in) {
        super(in);
        name = in.readString();
        date = in.readLong();
        mime_type = in.readString();
        size = in.readLong();
        decoded_size = in.readLong();
        download_size = in.readLong();
        file_path = in.readString();
        content_id = in.readString();
        encoding = in.readInt();
        isinline = in.readInt() != 0;
        mail_id = in.readInt();
    }

    public Attachment() { }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeLong(date);
        dest.writeString(mime_type);
        dest.writeLong(size);
        dest.writeLong(decoded_size);
        dest.writeLong(download_size);
        dest.writeString(file_path);
        dest.writeString(content_id);
        dest.writeInt(encoding);
        dest.writeInt(isinline ? 1 : 0);
        dest.writeInt(mail_id);
    }

    @Override
    public int describeContents() { return 0; }

    public native int asyncRetrieve();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getContentType() {
        return mime_type;
    }

    public void setMimeType(String mime_type) {
        this.mime_type = mime_type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDecodedSize() {
        return decoded_size;
    }

    public void setDecodedSize(long size) {
        this.decoded_size = size;
    }

    public long getDownloadSize() {
        return download_size;
    }

    public void setDownloadSize(long size) {
        this.download_size = size;
    }

    /**
     * Builds a bare file name from the id, for example 42 becomes "42.att"; getFilePath later
     * resolves it under the private attachs directory.
     */
    public void setFilePath(int client_id) {
        this.file_path = String.valueOf(client_id) + ".att";
    }

    public void setFilePath(String filePath) {
        this.file_path = filePath;
    }

    public void setContentUri(Uri uri) {
        contentUri = uri;
    }

    public Uri getContentUri() {
        // A null or empty Uri is rebuilt from file_path, but only once the file exists; until then
        // the stored value is returned as is, and the lookup repeats on the next call.
        if (contentUri == null || Uri.EMPTY.equals(contentUri)) {
            String fullPath = getFilePath(this.file_path);
            if (!TextUtils.isEmpty(fullPath)) {
                File temp = new File(fullPath);
                if (temp.exists()) {
                    contentUri = Uri.fromFile(temp);
                }
            }
        }
        return contentUri;
    }

    /**
     * Returns null for a null or empty name, which callers take as no local file; otherwise it
     * appends the name to the attachs subfolder without checking that the file exists.
     */
    private String getFilePath(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        return MailCore.getInstance().getContext().getDir("NPL", Context.MODE_PRIVATE)
                .getAbsolutePath() + "/attachs/" + fileName;
    }

    public String getContentId() {
        return content_id;
    }

    public void setContentId(String contentId) {
        this.content_id = contentId;
    }

    /**
     * Indexes values() with the stored ordinal, so encoding must have come from setEncoding or a
     * parcel; a value outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public EncodingType getEncodingType() {
        return EncodingType.values()[encoding];
    }

    public void setEncoding(EncodingType encoding) {
        this.encoding = encoding.ordinal();
    }

    public boolean isInline() {
        return isinline;
    }

    public void setIsInline(boolean inline) {
        this.isinline = inline;
    }

    public int getMailId() {
        return mail_id;
    }

    public void setMailId(int mailId) {
        this.mail_id = mailId;
    }

    public boolean isDummy() {
        return false;
    }

    /**
     * Every branch yields !isDownloadFinished(): with an empty file_path the result is true even
     * when the attachment is saved externally or installable, and with a path set it is false.
     */
    public boolean canSave() {
        if ((state == SAVED && destination == EXTERNAL) ||
                isDownloadFinished() || isInstallable()) {
            return !isDownloadFinished();
        }
        return true;
    }

    public boolean canPreview() {
        return false;
    }

    public boolean supportsDownloadAgain() {
        return false;
    }

    /**
     * A non-empty file_path alone marks completion, whatever state holds.
     */
    public boolean isDownloadFinished() {
        return !TextUtils.isEmpty(file_path);
    }

    public boolean isPresentLocally() {
        return state == SAVED || isDownloadFinished();
    }

    public boolean isDownloading() {
        return state == DOWNLOADING || state == PAUSED;
    }

    public boolean isSavedToExternal() {
        return (state == SAVED && destination == EXTERNAL) || isDownloadFinished();
    }

    public boolean isInstallable() {
        if (ANDROID_ARCHIVE.equals(mime_type)) {
            return true;
        }
        return false;
    }

    public boolean shouldShowProgress() {
        // Needs a known total and a partial count within it: size 1000 with download_size 400
        // qualifies, while download_size 0 or 1200 does not.
        return (state == DOWNLOADING || state == PAUSED) && size > 0 &&
                download_size > 0 && download_size <= size;
    }

    public boolean isDownloadFailed() {
        return state == FAILED;
    }

    public boolean isDownloadFinishedOrFailed() {
        return (state == FAILED) || (state == SAVED) || isDownloadFinished();
    }

    /**
     * Returns null when external storage gives no files directory, when the name would resolve
     * outside it, or when no file exists at the target after the copy.
     */
    public File copyToExternal() {
        Context context = MailCore.getInstance().getContext();
        File dirPath = context.getExternalFilesDir(null);
        if (dirPath != null) {
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }

            String oldPath = getFilePath(file_path);
            String newPath = dirPath.getAbsolutePath() + File.separator + name;
            // Stops a name such as "../x" from placing the copy outside dirPath.
            if (!isInDirectory(dirPath, new File(newPath))) {
                return null;
            }
            copyFile(oldPath, newPath);
            File file = new File(newPath);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    /**
     * Both paths are made canonical before comparing, so ".." segments and symlinks are resolved.
     * The trailing separator keeps a sibling such as /data/files2 from matching the base
     * /data/files, and it means the directory itself does not count as inside. An IOException is
     * treated as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks; a missing source copies nothing and raises nothing. On any exception,
     * the possibly partial target is deleted.
     */
    private void copyFile(String sFrom, String sTo) {
        int byteSum = 0;
        int byteRead;
        try {
            File oldfile = new File(sFrom);
            if (oldfile.exists()) {
                try (InputStream inStream = new FileInputStream(sFrom);
                     FileOutputStream fs = new FileOutputStream(sTo)) {
                    byte[] buffer = new byte[1024];
                    while ((byteRead = inStream.read(buffer)) != -1) {
                        byteSum += byteRead;
                        fs.write(buffer, 0, byteRead);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new File(sTo).delete();
        }
    }

}
