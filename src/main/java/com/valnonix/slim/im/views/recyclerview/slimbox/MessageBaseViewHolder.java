package com.valnonix.slim.im.views.recyclerview.slimbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.DrawableRes;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.message.MailMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.SlimBoxItem;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.mail.photomanager.LetterTileProvider;
import com.valnonix.slim.mail.ui.ImageCanvas;
import com.valnonix.slim.widgets.BadgeView;

import java.lang.ref.WeakReference;

import rx.android.view.ViewObservable;

abstract class MessageBaseViewHolder extends ModelViewHolder<SlimBoxItem> {
    private static final String PLACE_HOLDER = "  ";

    final int avatarSize;

    final Context context;
    final FormattedDateBuilder dateBuilder;
    final TextView titleView;
    final TextView receiveDateView;
    final BadgeView unreadMsgBadge;
    final ImageView avatarView;

    private LetterTileProvider letterTileProvider;

    public MessageBaseViewHolder(
            Context context,
            View itemView,
            FormattedDateBuilder dateBuilder) {
        super(itemView);
        this.context = context;
        this.dateBuilder = dateBuilder;

        titleView = UiUtilities.getView(itemView, R.id.message_from_tv);
        receiveDateView = UiUtilities.getView(itemView, R.id.message_receive_date_tv);
        unreadMsgBadge = UiUtilities.getView(itemView, R.id.conversation_badge_tv);
        avatarView = UiUtilities.getView(itemView, R.id.conversation_avatar_iv);

        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.slim_box_message_avatar_width);
    }

    protected void buildChatNameWithFlags(final SlimBoxItem message) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        PinableTargetType type = message.getTargetType();
        switch (type) {
            case User:
                appendFlag(ssb, R.drawable.ic_conv_type_user);
                break;
            case Group:
                appendFlag(ssb, R.drawable.ic_conv_type_group);
                break;
            case Channel:
                appendFlag(ssb, R.drawable.ic_conv_type_topic);
                break;
            case Premier:
                appendFlag(ssb, R.drawable.ic_conv_type_premier);
                break;
            case MailThread:
                appendFlag(ssb, R.drawable.ic_conv_type_mail);
                break;
            default:
                break;
        }

        if (message.isPinned()) {
            appendFlag(ssb, type == PinableTargetType.MailThread
                    ? R.drawable.ic_flag_thread_star
                    : R.drawable.ic_flag_pin);
        }

        if (type == PinableTargetType.MailThread) {
            MailMessage mailMessage = (MailMessage) message.getLastMessage();
            if (mailMessage.isDraft && mailMessage.getRecipients().size() == 0) {
                appendDraftFlag(ssb);
            } else {
                ssb.append(message.getName());
            }
        } else {
            ssb.append(message.getName());
        }

        if (ssb.length() > 0) {
            titleView.setText(ssb);
        }
    }

    private void appendDraftFlag(SpannableStringBuilder ssb) {
        TextAppearanceSpan draftsStyleSpan = new TextAppearanceSpan(context,
                R.style.DraftTextAppearance);

        CharSequence draftString = context.getResources().getQuantityText(R.plurals.draft, 1);
        SpannableString formattedDraftString = new SpannableString(draftString);
        CharacterStyle readStyle = CharacterStyle.wrap(draftsStyleSpan);

        ssb.append(formattedDraftString).setSpan(readStyle, ssb.length() - formattedDraftString.length(), ssb.length(), 0);
    }

    private void appendFlag(SpannableStringBuilder ssb, @DrawableRes int iconResId) {
        ImageSpan flag = new ImageSpan(context, iconResId, ImageSpan.ALIGN_BASELINE);
        ssb.append(PLACE_HOLDER).setSpan(flag, ssb.length() - PLACE_HOLDER.length(), ssb.length() - 1, 0);
    }

    abstract void bindMessage(ConversationMessage message);

    @Override
    public void bindModel(SlimBoxItem slimBoxItem) {
        bindAvatar(slimBoxItem);
        buildChatNameWithFlags(slimBoxItem);

        unreadMsgBadge.setCount(slimBoxItem.getUnreadStatus().count);
        Message lastMessage = slimBoxItem.getLastMessage();
        receiveDateView.setText(lastMessage == null ? "" : dateBuilder.formatHumanFriendlyDateTime(lastMessage.createdTime));

        ViewObservable.bindView(itemView, slimBoxItem.getConversationMessage()).subscribe(message -> {
            bindMessage(message);
        });
    }

    /**
     * load avatar
     */
    private void bindAvatar(SlimBoxItem item) {
        switch (item.getTargetType()) {
            case Group:
            case Channel:
            case Premier:
                updateAvatarAsLetterTile(item);
                break;

            case User:
                String address = SlimApp.get(context).preferences().getAccountServer();
                long target = item.getTargetId();
                String url = Resources.getAvatarUrl(address, target, item.getUpdatedTime());
                Glide.with(context)
                        .load(url)
                        .animate(R.anim.image_fade_in)
                        .listener(new AvatarRequester(this, item))
                        .into(avatarView);
                break;
        }
    }

    void updateAvatarAsLetterTile(SlimBoxItem item) {
        avatarView.setImageBitmap(frameBitmapInCircle(makeLetterTile(item.getName(), String.format("%s@foo.bar", item.getSortKey()))));
    }

    @Override
    public void recycle() {
        avatarView.setImageResource(0);
    }

    Bitmap makeLetterTile(final String displayName, final String senderAddress) {
        if (letterTileProvider == null) {
            letterTileProvider = new LetterTileProvider(itemView.getContext());
        }

        ImageCanvas.Dimensions dimensions = new ImageCanvas.Dimensions(avatarSize, avatarSize, 1.0f);
        return letterTileProvider.getLetterTile(dimensions, displayName, senderAddress);
    }

    /**
     * frame image
     */
    static Bitmap frameBitmapInCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int left;
        int top;
        int size;
        if (width >= height) {
            left = width / 2 - height / 2;
            top = 0;
            size = height;
        } else {
            left = 0;
            top = height / 2 - width / 2;
            size = width;
        }

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int color = 0xff000000;
        paint.setColor(color);

        canvas.drawCircle(size / 2, size / 2, size / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, left, top, paint);
        return output;
    }

    private static final class AvatarRequester implements RequestListener<String, GlideDrawable> {
        final WeakReference<MessageBaseViewHolder> viewHolderWeakReference;
        final SlimBoxItem slimBoxItem;

        AvatarRequester(MessageBaseViewHolder viewHolder, SlimBoxItem item) {
            this.viewHolderWeakReference = new WeakReference<>(viewHolder);
            this.slimBoxItem = item;
        }

        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            boolean result = false;

            MessageBaseViewHolder viewHolder = viewHolderWeakReference.get();
            if (viewHolder != null) {
                viewHolder.updateAvatarAsLetterTile(slimBoxItem);
                result = true;
            }

            return result;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    }
}
