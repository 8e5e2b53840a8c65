/*
 * Header row showing a user's nickname and avatar. The child views are looked up in
 * onAttachedToWindow, so bindProfile only works once the view is attached.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.file.Resources;

public class SectionHeaderView extends RelativeLayout {

    private ImageView avatarView;
    private TextView  nicknameView;

    public SectionHeaderView(Context context) {
        super(context);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null profile leaves the header as it was. The avatar URL is built from the account server
     * in preferences and the profile; Glide shows the empty-avatar placeholder while loading and
     * cross-fades to the result.
     */
    public void bindProfile(UserProfile userProfile) {
        if (userProfile != null) {
            nicknameView.setText(userProfile.name);
            String accountServer = SlimApp.get(getContext()).preferences().getAccountServer();
            Glide.with(getContext())
                 .load(Resources.getAvatarUrl(accountServer, userProfile))
                 .placeholder(R.drawable.user_avatar_empty)
                 .crossFade()
                 .into(avatarView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Because lookup happens here rather than in onFinishInflate, both fields are null until
        // the first attach.
        avatarView = UiUtilities.getView(this, R.id.user_profile_avatar_iv);
        nicknameView = UiUtilities.getView(this, R.id.user_profile_nickname_tv);
    }
}
