/*
 * Lists group profiles in decoratable rows and routes their clicks through the adapter to one
 * outer listener. Each row gets a GroupViewHolder that shares the adapter's date formatter and has
 * the adapter as its click listener. The adapter passes clicks on only after setOnClickListener
 * has supplied a listener. Two further holders bind a group into other row layouts: one fills a
 * channel name and description through format strings, and the other shows fixed mention-all text.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.FormattedDateBuilder;

public class GroupListAdapter extends DecoratableAdapter<GroupProfile, GroupViewHolder> implements ModelViewHolder.OnItemClickListener {
    private ModelViewHolder.OnItemClickListener onItemClickListener;

    private final FormattedDateBuilder dateBuilder;

    public GroupListAdapter(Context context) {
        super();
        dateBuilder = new FormattedDateBuilder(context);
    }

    /**
     * Holders call the adapter rather than this listener directly, so swapping or clearing it
     * takes effect for rows already on screen.
     */
    public void setOnClickListener(ModelViewHolder.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
        GroupViewHolder vh = new GroupViewHolder(v, dateBuilder);
        vh.setOnItemClickListener(this);
        return vh;
    }

    @Override
    public GroupProfile getItem(int position) {
        return (GroupProfile) super.getItem(position);
    }

    @Override
    public void onClick(View view, View clickedView) {
        // With no listener set, clicks are silently dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onClick(view, clickedView);
        }
    }

    public static class SuggestionGroupViewHolder extends ModelViewHolder<GroupProfile> {
        final Context context;
        final TextView channelNameView;
        final TextView descView;

        public SuggestionGroupViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            channelNameView = UiUtilities.getView(itemView, R.id.channel_name_tv);
            descView = UiUtilities.getView(itemView, R.id.description_tv);
        }

        @Override
        public void bindModel(GroupProfile model) {
            // Name and description go through format strings from resources, so their surrounding
            // wording lives in the string files.
            channelNameView.setText(context.getResources().getString(R.string.channel_name_fmt, model.name));
            descView.setText(context.getResources().getString(R.string.channel_desc_fmt, model.description));
        }

        @Override
        public void recycle() {

        }
    }

    public static class MentionAllViewHolder extends ModelViewHolder<GroupProfile> {
        private final TextView mentionAllView;
        private final TextView tipView;

        public MentionAllViewHolder(View itemView) {
            super(itemView);
            mentionAllView = UiUtilities.getView(itemView, R.id.mention_all_tv);
            tipView = UiUtilities.getView(itemView, R.id.mention_all_tip_iv);
        }

        /**
         * Ignores the model; the row text comes only from fixed resources, so every group bound
         * here shows the same content.
         */
        @Override
        public void bindModel(GroupProfile model) {
            mentionAllView.setText(R.string.mention_all);
            tipView.setText(R.string.mention_all_tip);
        }

        @Override
        public void recycle() {

        }
    }
}
