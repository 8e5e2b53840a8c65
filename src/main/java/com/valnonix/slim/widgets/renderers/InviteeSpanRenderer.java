/*
 * Renders an invitee as an inline image span. A badge layout is inflated, filled with the user's
 * nickname and online status by a view holder, then snapshotted through convertViewToSpan. Each
 * render inflates a fresh view, so spans share no view state.
 */
package com.valnonix.slim.widgets.renderers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.views.OnlineStatusIndicatorView;
import com.valnonix.slim.widgets.SlimTextRenderer;

public class InviteeSpanRenderer extends ImageSpanRenderer<UserProfile> {
    private static final int backgroundResource = R.drawable.circle_mention_badge_mask;

    /**
     * Binds the nickname and status from a user profile onto the two views found by id. The
     * inflated layout must contain both ids.
     */
    public static class GroupMemberViewHolder extends SlimTextRenderer.ViewHolder<UserProfile> {
        final TextView nickName;
        final OnlineStatusIndicatorView indicatorView;

        public GroupMemberViewHolder(View itemView) {
            super(itemView);
            nickName = UiUtilities.getView(itemView, R.id.user_nickname_tv);
            indicatorView = UiUtilities.getView(itemView, R.id.user_online_status);
        }

        @Override
        public void bindModel(UserProfile model) {
            nickName.setText(model.name);
            indicatorView.setStatus(model.onlineStatus);
        }
    }

    GroupMemberViewHolder createViewHolder(Context context) {
        View view = View.inflate(context, R.layout.invitee_span_renderer, null);
        // The background is set in code, so every rendered badge gets the circular mask drawable.
        view.setBackgroundResource(backgroundResource);
        return new GroupMemberViewHolder(view);
    }

    @Override
    public Object[] getRenderObjects(Context context, UserProfile profile, String text) {
        GroupMemberViewHolder viewHolder = createViewHolder(context);
        viewHolder.bindModel(profile);
        // The view is converted only after binding, so the bitmap captures the filled-in name and
        // status.
        return new Object[]{convertViewToSpan(viewHolder.itemView)};
    }
}
