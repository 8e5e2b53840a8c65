/*
 * Reports body-fetch progress for one mail: ids, a body type code and size counters added to the
 * shared notification fields.
 */
package com.valnonix.slim.mail.core.notifications;

import com.valnonix.slim.mail.core.Mail;

public class BodyNotification extends ObjectNotification{
    private int mail_id;
    private int folder_id;
    private int thread_id;

    private int body_type;
    private int size;
    private int total_size;

    public int getFolderId() {
        return this.folder_id;
    }
    public int getMailId(){
        return this.mail_id;
    }

    public int getSize() {
        return this.size;
    }

    public int getTotalSize() {
        return this.total_size;
    }

    /**
     * Maps body_type by ordinal, so 0 yields the first declared Mail.BodyType; a value past the
     * enum's end throws ArrayIndexOutOfBoundsException.
     */
    public Mail.BodyType getBodyType() {
        return Mail.BodyType.values()[this.body_type];
    }

    public int getThreadId() {
        return this.thread_id;
    }
}
