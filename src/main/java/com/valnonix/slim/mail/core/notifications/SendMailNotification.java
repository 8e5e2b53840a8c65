/*
 * Reports progress for sending one mail: its id, a size reached against a total size, and a
 * finished flag, added to the shared notification fields.
 */
package com.valnonix.slim.mail.core.notifications;

public class SendMailNotification extends ObjectNotification {
    private int mail_id;
    private int size;
    private int total_size;
    private boolean finished;

    public int getMailId() {
        return this.mail_id;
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
