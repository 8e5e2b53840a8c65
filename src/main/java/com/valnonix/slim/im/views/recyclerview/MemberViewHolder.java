/*
 * Binds a user profile to a member row. It loads the avatar from the account server, shows online
 * status, nickname and full name, then runs each decorator's renderer over both name views.
 * recycle clears the avatar so a reused row starts without the previous member's image.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.views.OnlineStatusIndicatorView;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.SlimTextRenderer;

public class MemberViewHolder extends DecoratableViewHolder<UserProfile> {
    final ImageView avatarView;
    final TextView nickNameView;
    final TextView fullNameView;
    final OnlineStatusIndicatorView onlineStatusIndicator;

    public MemberViewHolder(View itemView) {
        super(itemView);

        avatarView = UiUtilities.getView(itemView, R.id.member_avatar_iv);
        nickNameView = UiUtilities.getView(itemView, R.id.member_nickname_tv);
        fullNameView = UiUtilities.getView(itemView, R.id.member_full_name_tv);
        onlineStatusIndicator = (OnlineStatusIndicatorView)
                UiUtilities.getView(itemView, R.id.user_online_indicator_iv);
    }

    @Override
    public void bindModel(UserProfile member) {
        // The avatar URL is built from the account server stored in the app preferences together
        // with the member, and the server is read again on each bind.
        String accountServer = SlimApp.get(itemView.getContext()).preferences().getAccountServer();
        // Glide shows the empty-avatar placeholder until the image loads, then fades the image in,
        // cropped to fill the view.
        Glide.with(itemView.getContext())
                .load(Resources.getAvatarUrl(accountServer, member))
                .centerCrop()
                .placeholder(R.drawable.user_avatar_empty)
                .animate(R.anim.image_fade_in)
                .into(avatarView);
        onlineStatusIndicator.setStatus(member.onlineStatus);

        nickNameView.setText(itemView.getResources()
                .getString(R.string.member_nickname_fmt, member.name));
        // The full name format gets an empty first argument and the member's first name as the
        // second.
        fullNameView.setText(itemView.getResources()
                .getString(R.string.member_full_name_fmt, "", member.firstName));

        // Applied after both setText calls so the renderers act on the bound text.
        for (Decorator decorator : getDecorators()) {
            SlimTextRenderer.applyRenderers(nickNameView, decorator.pattern,
                    decorator.viewSpanRenderer, decorator.transformer);
            SlimTextRenderer.applyRenderers(fullNameView, decorator.pattern,
                    decorator.viewSpanRenderer, decorator.transformer);
        }
    }

    @Override
    public void recycle() {
        // Drops the bound drawable so a recycled holder starts blank.
        avatarView.setImageDrawable(null);
    }
}
