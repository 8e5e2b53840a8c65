/*
 * Wraps a mail Attachment for display in an attachment list, adding the mail subject, sender,
 * receive date, sizes and a download state. Most getters read straight through to the wrapped
 * attachment. The other values are set from outside through the setters. The state starts from
 * whether the attachment has already finished downloading. Setting FINISHED also writes the client
 * id into the attachment's file path. Viewing copies the attachment to external storage on an
 * RxJava I/O thread. Back on the main thread, it then opens an ACTION_VIEW intent, or shows a
 * toast when the copy produced no file.
 */
package com.valnonix.slim.im.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.mail.core.Attachment;
import com.valnonix.slim.mail.core.Recipient;
import com.valnonix.slim.mail.utils.MimeType;
import com.valnonix.slim.mail.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AttachmentWrapper {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentWrapper.class.getSimpleName());
    /**
     * Fallback returned by getSender when no sender has been set, so callers never get null from
     * it.
     */
    private static final Recipient SENDER_UNKNOWN = new Recipient(Recipient.Type.Sender, "", "");
    /**
     * Both sizes use -1 to mean that no value has been reported yet.
     */
    private int totalSize = -1;
    private int downloadedSize = -1;
    private String mailSubject;
    private Recipient sender;
    private Attachment attachment;
    private DownloadState state;
    private long receiveDate;

    public AttachmentWrapper(Attachment attachment) {
        this.attachment = attachment;
        // An attachment that is already complete starts as FINISHED; every other attachment starts
        // as NONE, regardless of any partial progress.
        this.state = attachment.isDownloadFinished() ? DownloadState.FINISHED : DownloadState.NONE;
    }

    public void setState(DownloadState state) {
        this.state = state;
        if (this.state == DownloadState.FINISHED) {
            // Only FINISHED has a side effect: the client id is recorded as the file path. NONE,
            // START and FAILED leave the path untouched.
            attachment.setFilePath(attachment.getClientId());
        }
    }

    public DownloadState getState() {
        return state;
    }

    public int getId() {
        return attachment.getClientId();
    }

    public String getName() {
        return attachment.getName();
    }

    public void setTotalSize(int size) {
        this.totalSize = size;
    }

    public int getTotalSize() {
        // A reported size of 0 falls back to the decoded size, cast to int; -1 is returned
        // unchanged. Example: totalSize 0 with a decoded size of 2048 gives 2048.
        return totalSize == 0 ? (int) getSizeForDisplay() : totalSize;
    }

    public long getSizeForDisplay() {
        return attachment.getDecodedSize();
    }

    public String getContentType() {
        return attachment.getContentType();
    }

    public int getMailId() {
        return attachment.getMailId();
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public Recipient getSender() {
        return sender == null ? SENDER_UNKNOWN : sender;
    }

    public void setSender(Recipient sender) {
        this.sender = sender;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(long receiveDate) {
        this.receiveDate = receiveDate;
    }

    public boolean isDownloaded() {
        // Reads the attachment itself rather than the state field, so it can disagree with
        // getState after setState is called.
        return attachment.isDownloadFinished();
    }

    public void download() {
        // Only starts retrieval; the state field is not touched here, so callers must move it
        // along with setState.
        attachment.asyncRetrieve();
    }

    public boolean isViewable(Context context) {
        return MimeType.isViewable(context, attachment.getContentUri(), attachment.getContentType());
    }

    /**
     * copyToExternal runs on an I/O thread; the result callback moves to the main thread.
     */
    public void view(final Context context) {
        // The copy is performed inside flatMap so that it runs at subscription time on the io
        // scheduler; calling copyToExternal directly in just would run it on the caller's thread.
        Observable.just(attachment)
                .flatMap(new Func1<Attachment, Observable<File>>() {
                    @Override
                    public Observable<File> call(Attachment attachment) {
                        return Observable.just(attachment.copyToExternal());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        onCopyToExternal(context, file);
                    }
                });
    }

    private void onCopyToExternal(Context context, File file) {
        // A null file means the copy could not be written, so the user gets a short toast instead
        // of a viewer.
        if (file == null) {
            Toast.makeText(context, R.string.external_storage_not_accessible, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the receiving app open the file, and the viewer activity is
            // cleared from the task when the task is reset.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            String type = attachment.getContentType();
            // Data and type must be set together because Intent.setData clears the type and
            // setType clears the data.
            Utils.setIntentDataAndTypeAndNormalize(intent, Uri.fromFile(file), type);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logger.warn(e.getMessage());
            }
        }
    }

    /**
     * Only FINISHED triggers extra work in setState; the other values are plain markers.
     */
    public enum DownloadState {
        NONE,
        START,
        FINISHED,
        FAILED
    }
}
