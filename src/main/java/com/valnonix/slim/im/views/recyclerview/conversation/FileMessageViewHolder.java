/*
 * Shows a file message in one of two tiles: an image tile for MIME types that MediaUtils reports
 * as viewable, and a general tile for everything else. When the base holder does not intercept
 * binding, the matching tile is made visible. Later calls find that tile again by checking which
 * one is visible, so tile visibility is the only state linking binding, thumbnail loading and
 * recycling. The adapter calls loadImageThumbnail after binding, and it fills the thumbnail only
 * while the image tile is showing.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.utils.MediaUtils;
import com.valnonix.slim.im.utils.ThumbnailLoader;
import com.valnonix.slim.im.views.MessageFileTile;

public class FileMessageViewHolder extends MessageViewHolder {
    final MessageFileTile generalFileTile;
    final MessageFileTile imageFileTile;

    FileMessageViewHolder(View itemView, FormattedDateBuilder dateBuilder) {
        super(itemView, ConversationMessageType.File.ordinal(), dateBuilder);

        generalFileTile = UiUtilities.getView(itemView, R.id.general_tile);
        imageFileTile = UiUtilities.getView(itemView, R.id.image_tile);

        // Both tiles start hidden, and showFileTile shows exactly one of them for each
        // non-intercepted bind.
        generalFileTile.setVisibility(View.GONE);
        imageFileTile.setVisibility(View.GONE);

        // Taps on the image thumbnail and on the whole row are both routed to this holder's click
        // handling.
        imageFileTile.getThumbnailView().setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.conversation_message_item_file;
    }

    @Override
    public boolean onInterceptBindingModel(ConversationMessage msg) {
        final boolean intercept = super.onInterceptBindingModel(msg);

        if (!intercept) {
            String mimeType = msg.message.asFile().metadata.mimeType;
            // A null MIME type counts as non-image, so such files get the general tile.
            boolean imgMime = mimeType != null && MediaUtils.isMimeViewable(mimeType);

            showFileTile(imgMime);
        }

        return intercept;
    }

    private void showFileTile(boolean isImage) {
        if (isImage) {
            imageFileTile.setVisibility(View.VISIBLE);
            imageFileTile.setExpandable(true);
            generalFileTile.setVisibility(View.GONE);
        } else {
            imageFileTile.setVisibility(View.GONE);
            generalFileTile.setVisibility(View.VISIBLE);
            generalFileTile.setExpandable(true);
        }
    }

    /**
     * If neither tile is visible, for example before any non-intercepted bind, this falls back to
     * the general tile.
     */
    private MessageFileTile getFileTile() {
        return imageFileTile.getVisibility() == View.VISIBLE
                ? imageFileTile
                : generalFileTile;
    }

    @Override
    public void bindMessage(ConversationMessage message) {
        // The tile chosen here depends on showFileTile having already set visibility for this
        // message; otherwise the general tile is bound.
        final MessageFileTile fileTile = getFileTile();
        fileTile.bindMessage(message, getDecorators());
        highlightMessage(fileTile, message);
    }

    void loadImageThumbnail(ThumbnailLoader thumbnailLoader,
                            ViewPreloadSizeProvider<ConversationMessage> preloadSizeProvider,
                            ConversationMessage message) {
        final FileMessage fileMessage = message.message.asFile();
        final String mimeType = fileMessage.metadata.mimeType;
        // Loading is skipped when the general tile is showing or the MIME type is null. The
        // thumbnail view is also handed to the preload size provider so that preloads use its
        // size.
        if (mimeType != null && imageFileTile.getVisibility() == View.VISIBLE) {
            final ImageView thumbnailView = imageFileTile.getThumbnailView();
            thumbnailLoader.loadImage(message, thumbnailView, true);
            preloadSizeProvider.setView(thumbnailView);
        }
    }

    private void highlightMessage(MessageFileTile fileTile, ConversationMessage message) {
        if (highlightable() && message.isHighlight()) {
            fileTile.highlightMessage();
        }
    }

    @Override
    public void recycle(){
        super.recycle();

        // The visible tile must be looked up before both are hidden, or getFileTile would always
        // return the general tile.
        getFileTile().recycle();
        generalFileTile.setVisibility(View.GONE);
        imageFileTile.setVisibility(View.GONE);
    }
}
