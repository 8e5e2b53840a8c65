package com.valnonix.slim.mail.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valnonix.slim.mail.R;
import com.valnonix.slim.mail.core.Attachment;
import com.valnonix.slim.mail.utils.AttachmentUtils;

/**
 * A square preview of an image attachment: the picture once it is downloaded, an image icon
 * before. A tap downloads it or, once downloaded, opens it.
 */
public class AttachmentTile extends ImageView implements View.OnClickListener {

    private Attachment mAttachment;

    public AttachmentTile(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setOnClickListener(this);
    }

    /**
     * Images are shown as tiles, everything else as attachment bars.
     */
    public static boolean isTiledAttachment(Attachment attachment) {
        final String type = attachment.getContentType();
        return type != null && type.regionMatches(true, 0, "image/", 0, 6);
    }

    public void render(Attachment attachment) {
        mAttachment = attachment;
        setContentDescription(attachment.getName());
        // A file that is still being written is not decoded yet.
        final Uri uri = attachment.isDownloading() ? null : attachment.getContentUri();
        if (uri == null) {
            Glide.clear(this);
            setImageResource(R.drawable.ic_mime_jpg);
        } else {
            Glide.with(getContext()).load(uri).centerCrop().into(this);
        }
    }

    @Override
    public void onClick(View v) {
        AttachmentUtils.openOrDownload(getContext(), mAttachment);
    }
}
