/*
 * Base RecyclerView holder for one conversation message. The constructor inflates a content layout
 * chosen by the subclass into a stub and caches the shared header views. bindModel then sets up
 * the sender header, the send-status indicators and the deleted or highlight state, and passes
 * only non-deleted messages on to the subclass's bindMessage. Avatar taps, and any clicks a
 * subclass routes to this holder, reach an optional item click listener through onClick. A lighter
 * constructor leaves every view null for rows without the standard frame. recycle undoes the
 * avatar image and highlight background that binding sets, so a reused holder starts plain.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.views.recyclerview.DecoratableViewHolder;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;

public abstract class MessageViewHolder extends DecoratableViewHolder<ConversationMessage> implements View.OnClickListener {
    protected final Context context;
    protected final FormattedDateBuilder dateBuilder;
    private final View contentContainer;

    protected final TextView nickNameView;
    protected final TextView dateView;
    protected final ImageView avatarView;
    protected final TextView textPlaceHolderView;
    private final ViewStub contentStub;
    private final View itemContainer;
    private final int paddingLeft;
    private final int paddingRight;
    private final int paddingTop;
    private final int paddingBottom;
    private final int avatarHeight;
    private final ProgressBar sendInProgress;
    private final ImageView sendFail;
    private ModelViewHolder.OnItemClickListener onItemClickListener;
    /**
     * Bit mask of VIEW_MODE_* flags, where 0 means no flag is set; only the VIEW_MODE_HIGHLIGHT
     * bit is read in this class.
     */
    private int viewStyle = 0x00000000;

    public static final int VIEW_MODE_HIGHLIGHT = 0x00000001;
    public static final int VIEW_MODE_FAVORITE = 0x00000002;


    /**
     * Replaces the whole mask rather than adding a bit, so to set both flags pass
     * VIEW_MODE_HIGHLIGHT | VIEW_MODE_FAVORITE.
     */
    public void setViewStyle(int viewMode) {
        this.viewStyle = viewMode;
    }

    public boolean highlightable() {
        // Tests only the highlight bit: a style of 3 gives 3 & 1 = 1, so true; a style of 2 gives
        // 0, so false.
        return (viewStyle & VIEW_MODE_HIGHLIGHT) == VIEW_MODE_HIGHLIGHT;
    }


    /**
     * Goes to the null-view constructor with no date builder.
     */
    MessageViewHolder(View itemView) {
        this(itemView, null);
    }

    MessageViewHolder(View itemView, int viewType, FormattedDateBuilder dateBuilder) {
        super(itemView);
        context = itemView.getContext();
        this.dateBuilder = dateBuilder;
        contentStub = UiUtilities.getView(itemView, R.id.message_content_stub);
        // This runs inside the base constructor, before subclass field initializers, so
        // implementations must return a constant and not read their own fields; 0 leaves the stub
        // uninflated.
        final int contentLayoutID = getContentLayoutID();
        if (contentLayoutID != 0) {
            // skip inflate when there is no layout resource.
            contentStub.setLayoutResource(contentLayoutID);
            contentStub.inflate();
        }

        itemContainer = UiUtilities.getView(itemView, R.id.conversation_message_item_container);
        contentContainer = UiUtilities.getView(itemView, R.id.message_content_container);

        nickNameView = UiUtilities.getView(itemView, R.id.message_from_tv);
        dateView = UiUtilities.getView(itemView, R.id.message_receive_date_tv);
        avatarView = UiUtilities.getView(itemView, R.id.message_user_avatar_iv);
        textPlaceHolderView = UiUtilities.getView(itemView, R.id.message_content_place_holder_tv);

        // Avatar taps go through onClick to the item click listener.
        avatarView.setOnClickListener(this);

        sendInProgress = UiUtilities.getView(itemView, R.id.sending_pb);
        sendFail = UiUtilities.getView(itemView, R.id.send_fail_iv);

        final Resources res = context.getResources();
        // Cached so that restoreLayout can reset the padding on every bind, because combined rows
        // change the top padding.
        paddingLeft = res.getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        paddingRight = res.getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        paddingTop = res.getDimensionPixelOffset(R.dimen.message_item_margin_top);
        paddingBottom = res.getDimensionPixelOffset(R.dimen.message_item_margin_bottom);
        avatarHeight = res.getDimensionPixelOffset(R.dimen.message_avatar_height);
    }

    /**
     * Sets every view to null and every size to zero, for holders whose layout lacks the standard
     * frame; such subclasses must override bindModel and recycle, since the base versions use
     * these views.
     */
    MessageViewHolder(View itemView, FormattedDateBuilder dateBuilder) {
        super(itemView);
        this.avatarView = null;
        this.dateView = null;
        this.textPlaceHolderView = null;
        this.contentStub = null;

        this.context = itemView.getContext();
        this.nickNameView = null;
        this.dateBuilder = dateBuilder;

        this.itemContainer = null;
        this.contentContainer = null;
        paddingBottom = 0;
        paddingRight = 0;
        paddingTop = 0;
        paddingLeft = 0;
        avatarHeight = 0;

        sendInProgress = null;
        sendFail = null;
    }

    @Override
    public void onClick(View v) {
        // Passes the row view as the holder and the tapped view v, so the listener can tell an
        // avatar tap from a whole-row tap.
        performItemClick(itemView, v);
    }

    /**
     * Returns true for a deleted message, which makes bindModel skip bindMessage. Clickability and
     * placeholder visibility are reset on every call because holders are reused; without the
     * reset, a row that last showed a deleted message would stay unclickable.
     */
    public boolean onInterceptBindingModel(ConversationMessage model) {
        boolean intercepted = false;

        // The pressed state mirrors the model's selection on each bind.
        itemView.setPressed(model.isSelected());

        if (model.isDeleted()) {
            intercepted = true;
            textPlaceHolderView.setVisibility(View.VISIBLE);
            contentStub.setVisibility(View.GONE);
            textPlaceHolderView.setTextAppearance(context, R.style.EventTextStyle);
            textPlaceHolderView.setText(R.string.message_has_been_deleted);

            itemView.setClickable(false);
            itemView.setLongClickable(false);
        } else {
            textPlaceHolderView.setVisibility(View.GONE);
            contentStub.setVisibility(View.VISIBLE);

            itemView.setClickable(true);
            itemView.setLongClickable(true);

            // The highlight is only ever added here; recycle clears it again.
            highlightMessage(model);
        }
        return intercepted;
    }

    public void setOnItemClickListener(ModelViewHolder.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    protected abstract int getContentLayoutID();

    public abstract void bindMessage(ConversationMessage model);

    protected void performItemClick(View holderView, View view) {
        if (onItemClickListener != null) {
            onItemClickListener.onClick(holderView, view);
        }
    }

    private void restoreLayout(ConversationMessage model) {
        // Time-line, new-message-hint and introduction rows have no sender header, so their layout
        // is left untouched.
        if (model.type != ConversationMessageType.NewMessageHint && model.type != ConversationMessageType.TimeLine && model.type != ConversationMessageType.Introduction) {
            nickNameView.setVisibility(View.VISIBLE);
            nickNameView.setText(model.nickname());

            // A non-combined message shows the date, name and a full-height avatar loaded from the
            // account server; a combined one hides them and shrinks the avatar's height to 0.
            if (!model.isCombined()) {
                dateView.setVisibility(View.VISIBLE);
                nickNameView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.getLayoutParams().height = avatarHeight;
                String server = SlimApp.get(context).preferences().getAccountServer();
                String url = com.valnonix.slim.im.core.file.Resources.getAvatarUrl(server, model.sender);
                Glide.with(context)
                        .load(url)
                        .animate(R.anim.image_fade_in)
                        .centerCrop()
                        .into(avatarView);

                itemContainer.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } else {
                avatarView.setVisibility(View.INVISIBLE);
                avatarView.getLayoutParams().height = 0;
                // The top padding is the negative of the bottom padding: with a bottom padding of
                // 8 px the top is -8 px, which pulls the row up over the previous row's bottom
                // padding.
                itemContainer.setPadding(paddingLeft, -paddingBottom, paddingRight, paddingBottom);
                dateView.setVisibility(View.GONE);
                nickNameView.setVisibility(View.GONE);
            }
            // Needed because the height was changed on the layout params directly, which does not
            // start a new layout pass by itself.
            avatarView.requestLayout();
        }
    }

    @Override
    public void bindModel(ConversationMessage model) {
        dateView.setText(dateBuilder.formatLongTime(model.createdTime));
        restoreLayout(model);
        bindSendStatus(model);
        if (!onInterceptBindingModel(model)) {
            bindMessage(model);
        }
    }

    private void bindSendStatus(ConversationMessage model) {
        Message.SendStatus status = model.message.sendStatus;
        // A missing status counts as Normal, so both indicators are hidden.
        if (status == null) {
            status = Message.SendStatus.Normal;
        }
        switch (status) {
            case Sending:
                sendInProgress.setVisibility(View.VISIBLE);
                sendFail.setVisibility(View.GONE);
                break;

            case SendFail:
                sendInProgress.setVisibility(View.GONE);
                sendFail.setVisibility(View.VISIBLE);
                break;

            default:
                sendInProgress.setVisibility(View.GONE);
                sendFail.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void recycle() {
        avatarView.setImageDrawable(null);
        // Clears any highlight background left from the previous message.
        contentContainer.setBackgroundResource(R.color.transparent);

    }

    private void highlightMessage(ConversationMessage model) {
        // Both the holder's highlight mode and the message's own flag are required.
        if (highlightable() && model.isHighlight()) {
            contentContainer.setBackgroundResource(R.drawable.msg_hightlight_background);
        }
    }
}
