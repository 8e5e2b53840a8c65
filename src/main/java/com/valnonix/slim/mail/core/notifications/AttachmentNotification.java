/*
 * Reports transfer progress for one attachment of a mail: mail, folder and thread ids, a client
 * id, a size against a total size and a finished flag, added to the shared notification fields.
 */
package com.valnonix.slim.mail.core.notifications;

public class AttachmentNotification extends ObjectNotification {
    private int mail_id;
    private int folder_id;
    private int thread_id;

    private int client_id;
    private int size;
    private int total_size;
    private boolean finished;

    public int getMailId() {
        return this.mail_id;
    }

    public int getFolderId() {
        return this.folder_id;
    }

    public int getThreadId() {
        return this.thread_id;
    }

    public int getClientId() {
        return this.client_id;
    }

    public int getSize() {
        return this.size;
    }

    public int getTotalSize() {
        return this.total_size;
    }

    public boolean isFinished() {
        return this.finished;
    }

}
