/*
 * Shows one file message as a tile with its name and size, plus a mime type, type icon, background
 * and sub-menu indicator when the layout has them. onFinishInflate requires the name and size
 * views but treats the others as optional, so later methods check those for null and the same
 * class can back several layouts. bindMessage fills the tile, highlightMessage swaps the
 * background, and recycle puts the background and icon back to their defaults before reuse.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.utils.MediaUtils;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.views.recyclerview.conversation.MessageViewHolders;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.SlimTextRenderer;

import java.util.List;

/**
 * View that displays a file message.
 */
public class MessageFileTile extends RelativeLayout {

    ImageView thumbnailView;
    TextView nameView;
    TextView mimeTypeView;
    TextView sizeView;
    View contentView;
    View subMenuIndicatorView;

    public MessageFileTile(Context context) {
        super(context);
    }

    public MessageFileTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageFileTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only the name and size views are fetched with UiUtilities.getView; the rest stay null
        // when the layout lacks them.
        View tmpView = findViewById(R.id.message_file_thumbnail_iv);

        if (tmpView != null) {
            thumbnailView = (ImageView)tmpView;
        }

        nameView = UiUtilities.getView(this, R.id.message_file_name_tv);
        sizeView = UiUtilities.getView(this, R.id.message_file_size_tv);

        tmpView = findViewById(R.id.message_file_mime_type_tv);

        if( tmpView != null) {
            mimeTypeView = (TextView) tmpView;
        }

        tmpView = findViewById(R.id.message_file_content_rl);

        if( tmpView != null) {
            contentView = tmpView;
        }

        tmpView = findViewById(R.id.sub_menu_indicator_iv);

        if( tmpView != null) {
            subMenuIndicatorView = tmpView;
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden indicator takes no space; a layout without the
     * indicator ignores the call.
     */
    public void setExpandable(boolean expandable)
    {
        if (subMenuIndicatorView != null)
        {
            subMenuIndicatorView.setVisibility(expandable ? VISIBLE : GONE);
        }
    }

    public void bindMessage(ConversationMessage msg) {
        bindMessage(msg, null);
    }

    /**
     * Requires msg.message to hold a file, since its metadata supplies every text and the icon.
     * Decorators run in list order, each on the text the previous one left, after any flag has
     * replaced the plain name.
     */
    public void bindMessage(ConversationMessage msg, List<Decorator> decorators) {
        Context context = getContext();

        FileMessage fileMessage = msg.message.asFile();

        nameView.setText(fileMessage.metadata.fileName);

        // Append flags
        SpannableStringBuilder flag = MessageViewHolders.generateFlagForMessage(context, nameView.getText(), msg);
        // The flag is built from the name just set; when it is null the plain file name stays.
        if (flag != null)
        {
            nameView.setText(flag);
        }

        if (decorators != null) {
            for (Decorator decorator : decorators) {
                SlimTextRenderer.applyRenderers(nameView, decorator.pattern, decorator.viewSpanRenderer, decorator.transformer);
            }
        }

        if (mimeTypeView != null) {
            mimeTypeView.setText(fileMessage.metadata.mimeType);
        }

        sizeView.setText(ViewUtils.formatSize(context, fileMessage.metadata.fileSize));

        if (thumbnailView != null) {
            thumbnailView.setImageResource(MediaUtils.getMimeDrawable(fileMessage.metadata.mimeType, fileMessage.metadata.fileName));
        }
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void highlightMessage() {
        if (contentView != null) {
            contentView.setBackgroundResource(R.drawable.message_item_file_highlight_background);
        }
    }

    /**
     * Restores the normal background and the mask image so a reused tile keeps no highlight or
     * icon from its previous message.
     */
    public void recycle(){
        if (contentView != null) {
            contentView.setBackgroundResource(R.drawable.message_item_file_background);
        }

        if (thumbnailView != null) {
            thumbnailView.setImageResource(R.drawable.file_thumbnail_mask);
        }
    }
}
