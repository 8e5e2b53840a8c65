/*
 * Describes one mail inside a MailNotification: its id, current and original folder ids, thread id
 * and a finished flag.
 */
package com.valnonix.slim.mail.core.notifications;

public class MailNotificationItem {
    private int mail_id;
    private int original_folder_id;

    private int folder_id;
    private int thread_id;

    private boolean finished;

    public int getMailId() {
        return this.mail_id;
    }

    public int getOriginalFolderId() {
        return this.original_folder_id;
    }

    public int getFolderId() {
        return this.folder_id;
    }

    public int getThreadId() {
        return this.thread_id;
    }

    public boolean isFinished() {
        return this.finished;
    }

    @Override
    public String toString() {
        // Covers only the mail, folder and thread ids, with no separators between them: ids 5, 2
        // and 7 give "mail_id : 5folder_id : 2thread_id : 7".
        return "mail_id : " + this.mail_id + "folder_id : " + this.folder_id + "thread_id : " + this.thread_id;
    }
}
