/*
 * Represents a mail item as a message whose content is its HTML body. It tracks read, draft and
 * attachment state, whether a snippet has been downloaded, and a list of recipients.
 */
package com.valnonix.slim.common.models.message;

import com.valnonix.slim.common.models.mail.RecipientEntity;
import com.google.common.collect.Lists;

import java.util.List;

public class MailMessage extends Message {

    public static final int SIZE_SNIPPET_EMPTY = -1;

    public static final int SIZE_BODY_EMPTY = -1;

    public static final long NO_ID = -1;

    public String name;
    public String snippet;
    public String htmlBody;

    /**
     * Starts at -1, so isSnippetDownloaded stays false until a real size is stored; a size of 0
     * counts as downloaded.
     */
    public int snippetSize = SIZE_SNIPPET_EMPTY;
    public boolean isRead = false;
    public int folderId;
    public boolean isDraft;
    public boolean hasAttachment;

    public MailMessage() {
        type = MessageType.Text.value();

        // Uses -1 to mark a mail message that has no id yet.
        id = NO_ID;
    }

    public boolean isSnippetDownloaded() {
        return snippetSize != SIZE_SNIPPET_EMPTY;
    }

    private final List<RecipientEntity> recipients = Lists.newArrayListWithCapacity(1);

    @Override
    public String content() {
        return htmlBody;
    }

    public List<RecipientEntity> getRecipients() {
        return recipients;
    }
}
