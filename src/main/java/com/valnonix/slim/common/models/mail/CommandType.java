/*
 * Maps each mail command constant to the lowercase string that value() returns. The string often
 * differs from the constant name; for example, GetBody returns "get_mail_body".
 */
package com.valnonix.slim.common.models.mail;

import com.valnonix.slim.common.models.Valuable;

public enum  CommandType implements Valuable {
    Wakeup("wakeup"),
    Notify("notify"),

    GetThreads("get_threads"),
    GetThread("get_thread_by_id"),
    GetHistoryMails("get_history_mails"),
    GetMails("get_mails"),

    GetBody("get_mail_body"),
    GetSnippet("get_mail_snippet"),
    GetAttachments("get_mail_attachments"),
    GetFolderType("get_mail_folder_type");

    private final String value;

    @Override
    public String value() {
        return value;
    }

    CommandType(String command) {
        value = command;
    }
}
