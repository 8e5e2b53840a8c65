/*
 * Binds a mail folder to a row by showing its name, and reports taps on the whole row to an
 * optional listener as the row plus the tapped view. The avatar image is looked up here, but
 * binding sets only the name text.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.mail.FolderProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;

public class MailFolderViewHolder extends DecoratableViewHolder<FolderProfile> implements View.OnClickListener {

    final ImageView avatarView;
    final TextView nameView;
    private OnItemClickListener onItemClickListener;

    public MailFolderViewHolder(View itemView) {
        super(itemView);

        avatarView =  UiUtilities.getView(itemView, R.id.folder_avatar_iv);
        nameView = UiUtilities.getView(itemView, R.id.folder_name_tv);

        // Only the row itself is wired, so onClick always receives the row and targetView equals
        // itemView.
        itemView.setOnClickListener(this);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        performItemClick(itemView, v);
    }

    /**
     * Does nothing while no listener is set.
     */
    void performItemClick(View itemView, View targetView) {
        if (onItemClickListener != null) {
            onItemClickListener.onClick(itemView, targetView);
        }
    }

    @Override
    public void bindModel(FolderProfile folder) {
        nameView.setText(folder.getName());
    }

    @Override
    public void recycle() {

    }
}
