/*
 * Builds an Intent that opens a mail's inline attachment from its URI string.
 */
package com.valnonix.slim.mail.browse;

import android.content.Context;
import android.content.Intent;

import com.valnonix.slim.mail.core.Mail;

public interface InlineAttachmentViewIntentBuilder {

    Intent createInlineAttachmentViewIntent(Context context, String attachmentUri, Mail mail);

}
