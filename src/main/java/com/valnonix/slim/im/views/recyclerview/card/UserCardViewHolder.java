/*
 * Binds a user profile into a card with avatar, online status and contact fields, and turns its
 * three buttons into actions on the bound user. A click opens a direct conversation, an email
 * compose screen addressed to the user, or the full profile screen. The click is then passed to an
 * optional OnViewClickListener. The avatar is loaded with Glide from a URL built from the stored
 * account server and the profile.
 */
package com.valnonix.slim.im.views.recyclerview.card;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.ui.activities.UserProfileActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.views.OnlineStatusIndicatorView;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.mail.compose.ComposeActivity;

public class UserCardViewHolder extends ModelViewHolder<UserProfile> implements View.OnClickListener {

    private final ImageView avatarView;
    private final TextView nicknameView;
    private final TextView fullNameView;
    private final TextView jobTitleView;
    private final TextView phoneNumberView;
    private final TextView emailView;
    /**
     * This is the context given to the constructor, which CardViewHolders passes as its themed
     * wrapper; the email action and Glide use it instead of the clicked view's context.
     */
    private final Context context;
    private final OnlineStatusIndicatorView onlineStatusIndicator;
    private OnViewClickListener onViewClickListener;
    private UserProfile userProfile;

    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }

    public UserCardViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;

        avatarView = UiUtilities.getView(itemView, R.id.member_avatar_iv);
        onlineStatusIndicator = UiUtilities.getView(itemView, R.id.user_online_indicator_iv);
        nicknameView = UiUtilities.getView(itemView, R.id.card_nickname_tv);
        fullNameView = UiUtilities.getView(itemView, R.id.card_full_name_tv);
        jobTitleView = UiUtilities.getView(itemView, R.id.card_job_title_tv);
        phoneNumberView = UiUtilities.getView(itemView, R.id.card_phone_number_tv);
        emailView = UiUtilities.getView(itemView, R.id.card_email_tv);
        Button viewDetailBtn = UiUtilities.getView(itemView, R.id.card_profile_detail_btn);
        viewDetailBtn.setOnClickListener(this);
        Button sendMessageBtn = UiUtilities.getView(itemView, R.id.card_send_message_btn);
        sendMessageBtn.setOnClickListener(this);
        Button sendEmailBtn = UiUtilities.getView(itemView, R.id.card_send_email_btn);
        sendEmailBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens, and the listener is not told, until a profile has been bound.
        if (userProfile == null) return;
        switch (v.getId()) {
            case R.id.card_send_message_btn:
                AccountUtils.enterConversation(v.getContext(), userProfile.id, PinableTargetType.User);
                break;
            case R.id.card_send_email_btn:
                // The compose screen is opened for the account AccountUtils.getDefaultAccount
                // returns, with the bound user's email as recipient.
                Account account = AccountUtils.getDefaultAccount(context);
                ComposeActivity.composeToAddress(context, account, userProfile.email);
                break;
            case R.id.card_profile_detail_btn:
                UserProfileActivity.viewProfile(v.getContext(), userProfile);
                break;
            default:
                break;
        }
        // The listener runs after the card's own action, and also for clicks whose id the switch
        // ignores.
        if (onViewClickListener != null) {
            onViewClickListener.onClick(v);
        }
    }

    @Override
    public void bindModel(UserProfile userProfile) {
        this.userProfile = userProfile;

        // The server address is read from preferences on every bind, so a changed account server
        // is used from the next bind onward.
        String imServer = SlimApp.get(context).preferences().getAccountServer();
        Glide.with(context)
                .load(Resources.getAvatarUrl(imServer, userProfile))
                .placeholder(R.drawable.user_avatar_empty)
                .animate(R.anim.image_fade_in)
                .into(avatarView);

        onlineStatusIndicator.setStatus(userProfile.onlineStatus);
        nicknameView.setText(userProfile.name);
        fullNameView.setText(userProfile.firstName);
        jobTitleView.setText(userProfile.jobRole);
        phoneNumberView.setText(userProfile.phoneNumber);
        emailView.setText(userProfile.email);
    }

    @Override
    public void recycle() {
    }

    /**
     * Callback for a card button click, fired after the card has run its own action for that
     * button.
     */
    public interface OnViewClickListener {
        void onClick(View v);
    }
}
