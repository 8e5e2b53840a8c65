/*
 * Shows user profiles in group_member_item rows, each bound by a MemberViewHolder.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.UserProfile;

public class MemberListAdapter extends DecoratableAdapter<UserProfile, MemberViewHolder> {

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_member_item, parent, false);

        return new MemberViewHolder(view);
    }

    @Override
    public UserProfile getItem(int position) {
        // The superclass item is narrowed to UserProfile with a cast; an item of another type
        // would throw ClassCastException.
        Object item = super.getItem(position);
        return (UserProfile) item;
    }
}
