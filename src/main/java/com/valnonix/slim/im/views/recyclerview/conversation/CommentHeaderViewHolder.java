/*
 * Shows the file a comment thread is about: the uploader's nickname and avatar, the file name, its
 * size, the upper-cased MIME type and a long date. When the file came from a group, it also shows
 * the group it was shared in. The thumbnail loads with Glide, and a progress bar shows while it
 * loads. A listener swaps the bar for the review button once loading completes. Review opens the
 * image viewer on the file kept from the last bind, so bindModel must run before the button can be
 * used.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.ui.activities.ImageViewerActivity;
import com.valnonix.slim.im.ui.fragments.RequestCompleteListener;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionContext;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

public class CommentHeaderViewHolder extends MessageViewHolder implements View.OnClickListener {

    /**
     * A single static renderer is shared by every instance for styling mentions.
     */
    private static final ViewSpanRenderer<MentionContext> mentionRender = new MentionSpanRenderer();
    private TextView nickNameView;
    private TextView fileNameView;
    private TextView receiveDateView;
    private ImageView avatarView;
    private TextView sharedInView;
    private ImageView thumbnailView;
    private TextView fileSizeView;
    private TextView fileTypeView;
    private Button reviewButton;
    private ProgressBar downloadProgressBar;
    /**
     * Set on each bind and read later by the review click.
     */
    private FileMessage file;

    CommentHeaderViewHolder(View itemView, FormattedDateBuilder dateBuilder) {
        super(itemView, dateBuilder);

        nickNameView = UiUtilities.getView(itemView, R.id.user_nickname_tv);
        fileNameView = UiUtilities.getView(itemView, R.id.file_name_tv);
        receiveDateView = UiUtilities.getView(itemView, R.id.file_receive_date_tv);
        avatarView = UiUtilities.getView(itemView, R.id.user_avatar_iv);
        sharedInView = UiUtilities.getView(itemView, R.id.file_shared_desc_tv);
        thumbnailView = UiUtilities.getView(itemView, R.id.file_thumbnail_iv);
        fileSizeView = UiUtilities.getView(itemView, R.id.file_size_tv);
        fileTypeView = UiUtilities.getView(itemView, R.id.file_mime_type_tv);
        reviewButton = UiUtilities.getView(itemView, R.id.file_action_review_btn);
        downloadProgressBar = UiUtilities.getView(itemView, R.id.file_download_pb);

        // Review starts hidden and the progress bar visible. bindModel resets this state and its
        // thumbnail listener swaps them.
        reviewButton.setVisibility(View.GONE);
        reviewButton.setOnClickListener(this);

        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.getIndeterminateDrawable().setColorFilter(itemView.getResources().getColor(R.color.blue_light),
                PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected int getContentLayoutID() {
        // No content layout id is given; every view here is found directly on the item view the
        // adapter inflated.
        return 0;
    }

    @Override
    public void bindModel(ConversationMessage model) {
        nickNameView.setText(model.nickname());
        // The result of asFile() is used without a check, so the message must be a file message
        // with metadata, and a non-null mimeType for toUpperCase.
        file = model.message.asFile();
        fileNameView.setText(file.metadata.fileName);
        receiveDateView.setText(dateBuilder.formatLongDateTime(model.createdTime));
        fileSizeView.setText(ViewUtils.formatSize(itemView.getContext(), file.metadata.fileSize));
        fileTypeView.setText(file.metadata.mimeType.toUpperCase());

        // Non-group files get an empty line, so a reused holder does not keep the previous file's
        // group text.
        String sharedInInfo = "";
        if (model.isFromGroup()) {
            sharedInInfo = context.getResources().getString(R.string.file_viewer_shared_in_group_fmt, model.message.target, "yummy");
        }
        sharedInView.setText(sharedInInfo);
        // render mentions
        SlimTextRenderer.applyRenderers(sharedInView, PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);

        String imServer = SlimApp.get(itemView.getContext()).preferences().getAccountServer();
        Glide.with(context)
                .load(Resources.getAvatarUrl(imServer, model.sender))
                .placeholder(R.drawable.user_avatar_empty)
                .crossFade()
                .into(avatarView);

        // The bar/button swap is reset on each bind, because a reused holder may still show the
        // review button from the previous file.
        downloadProgressBar.setVisibility(View.VISIBLE);
        reviewButton.setVisibility(View.GONE);
        Glide.with(context)
                .load(Resources.getFileThumbnailUrl(imServer, file.metadata.uuid))
                .placeholder(R.drawable.file_thumbnail_mask)
                .animate(R.anim.image_fade_in)
                .centerCrop()
                .listener(new RequestCompleteListener<String, GlideDrawable>() {
                    // Called when the thumbnail request completes; only then does the review
                    // button become visible.
                    @Override
                    public void onLoadComplete() {
                        downloadProgressBar.setVisibility(View.GONE);
                        reviewButton.setVisibility(View.VISIBLE);
                    }
                })
                .into(thumbnailView);
    }

    @Override
    public void bindMessage(ConversationMessage model) {
    }

    @Override
    public void recycle() {
        avatarView.setImageDrawable(null);
        thumbnailView.setImageBitmap(null);
    }

    @Override
    public void onClick(View v) {
        // Only the review button has this holder as its click listener.
        if (v.getId() == R.id.file_action_review_btn) {
            ImageViewerActivity.viewImage(itemView.getContext(), file);
        }
    }
}
