package com.valnonix.slim.mail.browse;

import android.support.v4.text.BidiFormatter;

import com.valnonix.slim.mail.core.Mail;

/**
 * The items of one conversation view. All items share the adapter's BidiFormatter, so names and
 * file names in either direction are wrapped the same way.
 */
public class ConversationViewAdapter {

    private final BidiFormatter mBidiFormatter = BidiFormatter.getInstance();

    public BidiFormatter getBidiFormatter() {
        return mBidiFormatter;
    }

    /**
     * One message of the conversation; a collapsed message shows only its header.
     */
    public class MessageHeaderItem {
        private final Mail mMessage;
        private final boolean mExpanded;

        public MessageHeaderItem(Mail message, boolean expanded) {
            mMessage = message;
            mExpanded = expanded;
        }

        public Mail getMessage() {
            return mMessage;
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        public ConversationViewAdapter getAdapter() {
            return ConversationViewAdapter.this;
        }
    }
}
