/*
 * Read-only holder for a thread id, its mail id and the thread date, as returned by
 * Mailbox.getThreadInfosByFolderId; it has getters only.
 */
package com.valnonix.slim.mail.core;

@SuppressWarnings("unused")
public class MailThreadInfo {

    private int thread_id;
    private int mail_id;
    private long thread_date;

    public MailThreadInfo() {

    }

    public int getThreadId() {
        return thread_id;
    }

    public long getThreadDate() {
        return thread_date;
    }

    public int getMailId() {
        return mail_id;
    }
}
