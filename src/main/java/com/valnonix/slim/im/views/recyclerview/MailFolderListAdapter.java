/*
 * Shows mail folder profiles, one mail_folder_item row each. The adapter registers itself as the
 * click listener of every holder it creates. It forwards each click to the listener given through
 * setOnClickListener, so that listener can be set or swapped after rows already exist.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.mail.FolderProfile;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class MailFolderListAdapter extends DecoratableAdapter<FolderProfile, MailFolderViewHolder>
        implements ModelViewHolder.OnItemClickListener{

    private ModelViewHolder.OnItemClickListener onItemClickListener;

    @Override
    public MailFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_folder_item, parent, false);

        final MailFolderViewHolder holder = new MailFolderViewHolder(view);
        holder.setOnItemClickListener(this);

        return holder;
    }

    public void setOnClickListener(ModelViewHolder.OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View itemView, View targetView) {
        // Clicks that arrive before a listener is set are ignored.
        if(onItemClickListener != null)
            onItemClickListener.onClick(itemView, targetView);
    }

    /**
     * Appends the folders in the given order, unsorted, then refreshes the whole list.
     */
    public void addFolders(FolderProfile... folders) {
        ArrayList<FolderProfile> folderArrayList = Lists.newArrayList(folders);

        items.addAll(folderArrayList);
        notifyDataSetChanged();
    }
}
