/*
 * Renders the introduction card of a conversation: a fixed background image sized to the parent's
 * height, a name line, a creation line and an optional description. The text comes from string
 * resources chosen by the target type parsed from the message. A user target hides the action row
 * and uses the user formats, while any other target shows the row. One mention renderer is shared
 * by all three text views, so its colour is set again before each apply.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;

import rx.Observable;
import rx.android.view.ViewObservable;
import rx.schedulers.Schedulers;

/**
 * Introduction view holder
 */
public class IntroductionViewHolder extends MessageViewHolder {
    final TextView groupCreatedView;
    final TextView groupNameView;
    final TextView groupDescView;
    final ImageView introView;
    final View actionView;

    /**
     * Shared by the name, creation and description views; its text colour is mutable, so every
     * apply must set the colour first.
     */
    private final MentionSpanRenderer mentionRender;

    IntroductionViewHolder(final ViewGroup parent, View itemView, FormattedDateBuilder dateBuilder) {
        super(itemView, dateBuilder);

        groupCreatedView = UiUtilities.getView(itemView, R.id.message_intro_created_tv);
        groupNameView = UiUtilities.getView(itemView, R.id.message_intro_name_tv);
        groupDescView = UiUtilities.getView(itemView, R.id.message_intro_desc_tv);
        introView = UiUtilities.getView(itemView, R.id.intro_bg_iv);
        actionView = UiUtilities.getView(itemView, R.id.intro_action_ll);

        // Both action buttons send their clicks to this holder's click handling.
        UiUtilities.getView(itemView, R.id.intro_edit_desc_btn).setOnClickListener(this);
        UiUtilities.getView(itemView, R.id.intro_invite_members_btn).setOnClickListener(this);

        mentionRender = new MentionSpanRenderer();

        setupLayout(parent);
    }

    @Override
    protected int getContentLayoutID() {
        return 0;
    }

    /**
     * Copies introView's current layout params into a FrameLayout.LayoutParams whose height is the
     * parent's measured height at the moment the subscription runs, which is 0 if the parent has
     * not been measured yet. The deferred observable is built on the computation scheduler.
     * ViewObservable.bindView ties the subscription to the parent view so it ends when that view
     * detaches.
     */
    private void setupLayout(final ViewGroup parent) {
        // match the intro background height to the parent's measured height
        ViewObservable.bindView(parent,
                Observable.defer(() ->
                        Observable.<FrameLayout.LayoutParams>create(subscriber -> {
                            final int height = parent.getMeasuredHeight();
                            final FrameLayout.LayoutParams layoutParams =
                                    new FrameLayout.LayoutParams(introView.getLayoutParams());

                            layoutParams.height = height;
                            subscriber.onNext(layoutParams);
                        })))
                .subscribeOn(Schedulers.computation())
                .subscribe(introView::setLayoutParams);
    }

    @Override
    public void bindMessage(ConversationMessage message) {

    }

    @Override
    public void bindModel(ConversationMessage message) {
        Glide.with(context)
                .fromResource()
                .load(R.drawable.introduction_tile)
                .centerCrop()
                .into(introView);

        // The parsed type only decides between user and non-user wording here; channel versus
        // group is decided later for the creation line.
        PinableTargetType targetType = PinableTargetType.fromString(message.message.targetType);
        boolean isUserTarget = targetType == PinableTargetType.User;

        actionView.setVisibility(isUserTarget ? View.GONE : View.VISIBLE);
        // The chosen format receives the target and a fixed literal as its two arguments.
        String nameString = context.getResources().getString(
                isUserTarget ? R.string.message_user_name_intro_fmt
                        : R.string.message_group_name_intro_fmt,
                message.message.target, "yummy");

        groupNameView.setText(nameString);
        mentionRender.setTextColorRes(R.color.black);
        SlimTextRenderer.applyRenderers(groupNameView, PatternType.Mention.getFilter(), mentionRender,
                Renderers.MENTION_TRANSFORMER);
        // Clearing the movement method stops the view from routing taps to clickable spans in the
        // rendered name.
        groupNameView.setMovementMethod(null);

        String creationString;
        if (!isUserTarget) {
            // Only Channel gets the channel wording, and every other non-user type uses the group
            // wording. The sender id, the literal and a short date built from createdTime fill the
            // format.
            boolean isPublic = targetType == PinableTargetType.Channel;
            creationString = context.getResources()
                    .getString(isPublic ? R.string.message_channel_created_intro_fmt
                                    : R.string.message_group_created_intro_fmt,
                            message.sender.id, "yummy",
                            dateBuilder.formatHumanFriendlyShortDate(message.createdTime));
        } else {
            creationString = context.getResources()
                    .getString(R.string.message_user_created_intro_fmt, message.message.target, "yummy");
        }

        groupCreatedView.setText(creationString);
        // The creation line is rendered with colour resource 0 rather than black, unlike the name
        // and description lines.
        mentionRender.setTextColorRes(0);
        SlimTextRenderer.applyRenderers(groupCreatedView, PatternType.Mention.getFilter(), mentionRender,
                Renderers.MENTION_TRANSFORMER);

        // TextUtils.isEmpty treats null and empty content alike. The else branch is needed because
        // recycle does nothing, so a reused holder would otherwise keep showing a previous
        // description.
        if (!TextUtils.isEmpty(message.content)) {
            String descString = context.getResources().getString(
                    R.string.message_group_desc_intro_fmt,
                    message.message.target, "yummy", message.content);

            groupDescView.setText(descString);
            mentionRender.setTextColorRes(R.color.black);
            SlimTextRenderer.applyRenderers(groupDescView, PatternType.Mention.getFilter(), mentionRender,
                    Renderers.MENTION_TRANSFORMER);
            groupDescView.setMovementMethod(null);
            groupDescView.setVisibility(View.VISIBLE);
        } else {
            groupDescView.setVisibility(View.GONE);
        }
    }

    @Override
    public void recycle() {

    }
}
