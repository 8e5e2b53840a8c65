package com.valnonix.slim.mail.browse;

import com.valnonix.slim.im.common.provider.Account;

/**
 * Interface that, when implemented, allows for the creation of {@link com.valnonix.slim.mail.browse.InlineAttachmentViewIntentBuilder}
 * which then allows for the creation of the view intent to launch attachments in a separate view
 * outside of the message.
 */
public interface InlineAttachmentViewIntentBuilderCreator {

    /**
     * Creates a {@link com.valnonix.slim.mail.browse.InlineAttachmentViewIntentBuilder} for the given account and message and
     * returns it to the caller.
     * @param account The account the message for the attachments are being opened is in.
     * @param messageIdFromCursor The ID of the message for the view attachment intent.
     * @return {@link com.valnonix.slim.mail.browse.InlineAttachmentViewIntentBuilder} for the account and message specified.
     */
    InlineAttachmentViewIntentBuilder createInlineAttachmentViewIntentBuilder(Account account, long
            messageIdFromCursor);

}
