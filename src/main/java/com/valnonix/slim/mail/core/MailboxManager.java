/*
 * Single eagerly created instance whose methods are all native: they count, look up by id or login
 * name, list, add, update and delete mailboxes.
 */
package com.valnonix.slim.mail.core;

import java.util.ArrayList;

public class MailboxManager {

    private static MailboxManager instance = new MailboxManager();

    public static MailboxManager getInstance() {
        return instance;
    }

    private MailboxManager() {

    }

    public native int getMailboxCount();

    public native Mailbox getMailboxById(int id);

    public native Mailbox getMailboxByName(String login_name);

    public native ArrayList<Mailbox> getMailboxes();

    public native int addMailbox(Mailbox mailbox);

    public native int updateMailbox(Mailbox mailbox);

    public native int deleteMailbox(int id);
}
