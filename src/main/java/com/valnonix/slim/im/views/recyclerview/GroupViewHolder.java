/*
 * Binds a group profile to a row showing its channel name, member count, creator with creation
 * date, description and a join or leave button. Both the row and the button forward clicks to one
 * optional listener. That listener receives the row plus the view actually tapped, so it can tell
 * a button press from a row tap. After the text is set, each attached decorator's renderer runs
 * over the name and description views.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.SlimTextRenderer;

public class GroupViewHolder extends DecoratableViewHolder<GroupProfile> implements View.OnClickListener {
    final TextView channelNameView;
    final TextView memberCountView;
    final TextView creatorInfoView;
    final TextView descView;
    final Button groupActionBtn;
    /**
     * Null until setOnItemClickListener is called; clicks are dropped while it is null.
     */
    private ModelViewHolder.OnItemClickListener onItemClickListener;
    final FormattedDateBuilder dateBuilder;

    public GroupViewHolder(View itemView, FormattedDateBuilder dateBuilder) {
        super(itemView);
        this.dateBuilder = dateBuilder;
        channelNameView = UiUtilities.getView(itemView, R.id.channel_name_tv);
        memberCountView = UiUtilities.getView(itemView, R.id.member_count_tv);
        creatorInfoView = UiUtilities.getView(itemView, R.id.creator_info_tv);
        descView = UiUtilities.getView(itemView, R.id.description_tv);
        groupActionBtn = UiUtilities.getView(itemView, R.id.group_action_btn);

        // This holder handles clicks on the whole row and on the button, and onClick passes the
        // tapped view on as targetView.
        itemView.setOnClickListener(this);
        groupActionBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        performItemClick(itemView, v);
    }

    public void setOnItemClickListener(ModelViewHolder.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    void performItemClick(View itemView, View targetView) {
        if (onItemClickListener != null) {
            onItemClickListener.onClick(itemView, targetView);
        }
    }

    @Override
    public void bindModel(GroupProfile group) {
        // The name goes through the channel_name_fmt format string rather than being shown raw.
        channelNameView.setText(itemView.getResources().getString(R.string.channel_name_fmt, group.name));
        memberCountView.setText(String.valueOf(group.memberCount));
        creatorInfoView.setText(itemView.getResources().getString(R.string.group_list_creator_info,
                group.creatorName, dateBuilder.formatLongDate(group.createdTime)));
        descView.setText(group.description);
        // The button reads join when the user has not joined the group, and leave otherwise.
        groupActionBtn.setText(!group.isJoined ? R.string.group_action_join :
                R.string.group_action_leave);

        // Runs after every setText so the renderers work on the freshly bound text; with no
        // decorators the views keep plain text.
        for (Decorator decorator : getDecorators()) {
            SlimTextRenderer.applyRenderers(channelNameView, decorator.pattern,
                    decorator.viewSpanRenderer, decorator.transformer);
            SlimTextRenderer.applyRenderers(descView, decorator.pattern,
                    decorator.viewSpanRenderer, decorator.transformer);
        }
    }

    @Override
    public void recycle() {

    }
}
