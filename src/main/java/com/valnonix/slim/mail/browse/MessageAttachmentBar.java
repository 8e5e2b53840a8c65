package com.valnonix.slim.mail.browse;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.text.BidiFormatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.mail.R;
import com.valnonix.slim.mail.core.Attachment;
import com.valnonix.slim.mail.core.Mail;
import com.valnonix.slim.mail.utils.AttachmentUtils;

/**
 * One row per non-image attachment of a message: its name and size, or that it is downloading.
 * A tap downloads it or, once downloaded, opens it.
 */
public class MessageAttachmentBar extends FrameLayout implements View.OnClickListener {

    private Attachment mAttachment;
    private TextView mTitle;
    private TextView mSubTitle;

    public MessageAttachmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parent only supplies layout params; the caller adds the bar where it belongs.
     */
    public static MessageAttachmentBar inflate(LayoutInflater inflater, ViewGroup parent) {
        return (MessageAttachmentBar) inflater.inflate(
                R.layout.conversation_message_attachment_bar, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitle = (TextView) findViewById(R.id.attachment_title);
        mSubTitle = (TextView) findViewById(R.id.attachment_subtitle);
        setOnClickListener(this);
    }

    /**
     * The bar opens no dialogs, so it keeps no fragment manager.
     */
    public void initialize(FragmentManager fragmentManager) {
    }

    /**
     * Called again on every download progress notification (loaderResult true); account and
     * message are not needed to draw one attachment.
     */
    public void render(Attachment attachment, Account account, Mail message, boolean loaderResult,
            BidiFormatter bidiFormatter) {
        mAttachment = attachment;
        mTitle.setText(bidiFormatter.unicodeWrap(attachment.getName()));
        if (attachment.isDownloading()) {
            mSubTitle.setText(R.string.attachment_bar_downloading);
        } else {
            mSubTitle.setText(AttachmentUtils.convertToHumanReadableSize(getContext(),
                    attachment.getDecodedSize()));
        }
    }

    @Override
    public void onClick(View v) {
        AttachmentUtils.openOrDownload(getContext(), mAttachment);
    }
}
