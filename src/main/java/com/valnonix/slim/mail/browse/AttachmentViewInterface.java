package com.valnonix.slim.mail.browse;

/**
 * Interface that defines the set of methods that {@link com.valnonix.slim.mail.browse.AttachmentWebView} callbacks
 * can be sent to.
 */
public interface AttachmentViewInterface {

    /**
     * View the attachment using the content inside this interface.
     */
    public void viewAttachment();

    /**
     * Update the UI based on the most current upload or download status.
     */
    public void onUpdateStatus();

    /**
     * Update the UI with the specified progress for the {@link com.valnonix.slim.im.common.utils.Attachment}
     * @param autoDownload If this download is part of an auto-download operation or not.
     */
    void updateProgress(final boolean autoDownload);

}
