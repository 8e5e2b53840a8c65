/*
 * Binds a group profile into a card that shows the group's name and description and an icon for a
 * public or private group. The only wired button is send-message. It opens a channel conversation
 * for the bound group and then forwards the click to an optional listener. Clicks that arrive
 * before any bind do nothing.
 */
package com.valnonix.slim.im.views.recyclerview.card;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;

public class GroupCardViewHolder extends ModelViewHolder<GroupProfile> implements View.OnClickListener {

    private final ImageView avatarView;
    private final TextView nicknameView;
    private final TextView descView;
    /**
     * Reuses the user card's listener interface; it is notified only after the card's own action
     * has run.
     */
    private UserCardViewHolder.OnViewClickListener onViewClickListener;
    private GroupProfile groupProfile;

    public void setOnViewClickListener(UserCardViewHolder.OnViewClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }

    public GroupCardViewHolder(View itemView) {
        super(itemView);

        avatarView = UiUtilities.getView(itemView, R.id.member_avatar_iv);
        nicknameView = UiUtilities.getView(itemView, R.id.card_nickname_tv);
        descView = UiUtilities.getView(itemView, R.id.card_description_tv);
        Button sendMessageBtn = UiUtilities.getView(itemView, R.id.card_send_message_btn);
        sendMessageBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks before bindModel are dropped, and the external listener is not notified either.
        if (groupProfile == null) return;
        switch (v.getId()) {
            case R.id.card_send_message_btn:
                AccountUtils.enterConversation(v.getContext(), groupProfile.id, PinableTargetType.Channel);
                break;
            default:
                break;
        }
        if (onViewClickListener != null) {
            onViewClickListener.onClick(v);
        }
    }

    @Override
    public void bindModel(GroupProfile groupProfile) {
        this.groupProfile = groupProfile;

        nicknameView.setText(groupProfile.name);
        descView.setText(groupProfile.description);

        // The avatar is a local drawable chosen by isPublic(), not an image loaded from the
        // server.
        avatarView.setImageResource(groupProfile.isPublic() ? R.drawable.ic_box_group_public : R.drawable.ic_box_group_private);
    }

    @Override
    public void recycle() {
        avatarView.setImageDrawable(null);
    }
}
