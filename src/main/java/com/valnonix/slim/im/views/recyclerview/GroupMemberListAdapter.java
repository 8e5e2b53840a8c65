/*
 * Holds user profiles for a member list, inflating one group_member_item row per holder and taking
 * new members in sorted batches through addMembers.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.viewmodels.TeamAdminViewModel;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;

public class GroupMemberListAdapter extends ViewHolderAdapter<UserProfile, MemberViewHolder> {

    public GroupMemberListAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public void recycle() {}

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_member_item, parent, false);

        // The inflated row is made non-clickable.
        view.setClickable(false);

        return new MemberViewHolder(view);
    }

    /**
     * Each call copies the given members into a new list, sorts that batch by the name comparator,
     * appends it after the existing items and refreshes the whole list. Rows already present are
     * not re-sorted, so two calls give two separately sorted runs. An empty call adds nothing but
     * still refreshes.
     */
    public void addMembers(UserProfile... members) {
        ArrayList<UserProfile> memberArrayList = Lists.newArrayList(members);

        Collections.sort(memberArrayList, TeamAdminViewModel.PROFILE_NAME_COMPARATOR);

        addAll(memberArrayList);
        notifyDataSetChanged();
    }
}
