package com.valnonix.slim.mail.utils;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.Toast;

import com.valnonix.slim.im.models.AttachmentWrapper;
import com.valnonix.slim.mail.R;
import com.valnonix.slim.mail.core.Attachment;

public class AttachmentUtils {

    /**
     * A size for display in the user's locale, e.g. 2048 gives "2.00 KB".
     */
    public static String convertToHumanReadableSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * What a tap on an attachment in a message does: nothing while it downloads, start the
     * download while no local file exists, else open it in a viewer app.
     */
    public static void openOrDownload(Context context, Attachment attachment) {
        if (attachment.isDownloading()) {
            return;
        }
        final AttachmentWrapper wrapper = new AttachmentWrapper(attachment);
        if (attachment.getContentUri() == null) {
            wrapper.download();
        } else if (wrapper.isViewable(context)) {
            wrapper.view(context);
        } else {
            Toast.makeText(context, R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }
}
