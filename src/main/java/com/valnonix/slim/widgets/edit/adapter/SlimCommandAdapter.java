/*
 * Feeds the suggestion drop-down, drawing member, whole-group and group rows from one list of
 * command items. Rows do not come from ArrayAdapter's own storage: getItem and getCount read
 * resultList, which is filled only when CollectionFilter publishes results. The filter obtains
 * each list by blocking on the commandItems stream through getAutocomplete. getView builds rows
 * with the three create helpers, each of which tags its view with the holder so that a recycled
 * row of the same type can be reused.
 */
package com.valnonix.slim.widgets.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.views.recyclerview.GroupListAdapter;
import com.valnonix.slim.im.views.recyclerview.MemberViewHolder;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.widgets.edit.entity.CommandItem;
import com.valnonix.slim.widgets.edit.entity.GroupMentionItem;
import com.valnonix.slim.widgets.edit.entity.UserMentionItem;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import rx.Observable;

/**
 * Adapter for suggestion dialogs.
 */
public class SlimCommandAdapter extends ArrayAdapter<CommandItem> {

    /**
     * The stream of candidate lists, which getAutocomplete subscribes to anew on each filtering
     * pass.
     */
    private final Observable<List<CommandItem>> commandItems;

    private final LayoutInflater inflater;

    /**
     * Null until the first filter run publishes a list, and getItem and getCount rely on it being
     * set.
     */
    private ArrayList<CommandItem> resultList;

    public SlimCommandAdapter(Context context, int resource, Observable<List<CommandItem>> commandItems) {
        super(context, resource);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.commandItems = commandItems;
    }

    //builds the suggestion row for each command type
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModelViewHolder holder = null;
        // A fresh row is built only when no view is passed in; if the command type matches none of
        // the three cases, holder stays null and the method returns null.
        CommandItem item = getItem(position);
        //create view
        if (convertView == null) {
            //the view is not initialized
            switch (item.commandType) {
                case UsersMention:
                    holder = createUsersMentionHolder();
                    break;
                case UserMention:
                    holder = createUserMentionHolder();
                    break;
                case GroupMention:
                    holder = createGroupMentionHolder();
                    break;
            }

            if (holder!=null)
                convertView = holder.itemView;
        }

        // bind only commands.
        if (convertView != null) {
            // A passed-in view may belong to another row type, in which case its tag under this
            // type's key is null and a new row is built instead; group rows use the unkeyed tag,
            // which the other two row types never set.
            switch (item.commandType) {
                // The mention-all row is shown as inflated, with no model bound.
                case UsersMention:
                    GroupListAdapter.MentionAllViewHolder mentionAllViewHolder =
                            (GroupListAdapter.MentionAllViewHolder) convertView.getTag(R.id.mention_all_tv);

                    if (mentionAllViewHolder == null) {
                        mentionAllViewHolder = (GroupListAdapter.MentionAllViewHolder) createUsersMentionHolder();
                        View childView = mentionAllViewHolder.itemView;
                        convertView = childView;
                    }
                    break;
                case UserMention:
                    MemberViewHolder memberViewHolder = (MemberViewHolder) convertView.getTag(R.id.member_nickname_tv);

                    if (memberViewHolder == null) {
                        memberViewHolder = (MemberViewHolder) createUserMentionHolder();
                        View childView = memberViewHolder.itemView;
                        convertView = childView;
                    }
                    memberViewHolder.bindModel(((UserMentionItem) item).getProfile());
                    break;
                case GroupMention:
                    GroupListAdapter.SuggestionGroupViewHolder groupViewHolder =
                            (GroupListAdapter.SuggestionGroupViewHolder) convertView.getTag();

                    if (groupViewHolder == null) {
                        groupViewHolder = (GroupListAdapter.SuggestionGroupViewHolder) createGroupMentionHolder();
                        View childView = groupViewHolder.itemView;
                        convertView = childView;
                    }
                    groupViewHolder.bindModel(((GroupMentionItem) item).getProfile());
                    break;
            }
        }

        return convertView;
    }

    @Override
    public CommandItem getItem(int position) {
        // Reads resultList, so positions match the last published filter result.
        return resultList.get(position);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    private ModelViewHolder<GroupProfile> createUsersMentionHolder() {
        View convertView = inflater.inflate(R.layout.group_mention_all_item, null);
        TextView mentionAllView = UiUtilities.getView(convertView, R.id.mention_all_tv);
        mentionAllView.setTextColor(getContext().getResources().getColor(R.color.black));
        ModelViewHolder<GroupProfile> holder = new GroupListAdapter.MentionAllViewHolder(convertView);
        convertView.setTag(R.id.mention_all_tv, holder);
        // Non-clickable so the row does not consume touches and the drop-down list handles the
        // selection.
        convertView.setClickable(false);
        return holder;
    }

    private ModelViewHolder<UserProfile> createUserMentionHolder() {
        View convertView = inflater.inflate(R.layout.group_member_item, null);
        TextView nickNameView = UiUtilities.getView(convertView, R.id.member_nickname_tv);
        nickNameView.setTextColor(getContext().getResources().getColor(R.color.black));
        ModelViewHolder<UserProfile> holder = new MemberViewHolder(convertView);
        convertView.setTag(R.id.member_nickname_tv, holder);
        convertView.setClickable(false);
        return holder;
    }

    private ModelViewHolder<GroupProfile> createGroupMentionHolder() {
        View convertView = inflater.inflate(R.layout.group_suggestion_item, null);
        TextView channelNameView = UiUtilities.getView(convertView, R.id.channel_name_tv);
        channelNameView.setTextColor(getContext().getResources().getColor(R.color.black));
        ModelViewHolder<GroupProfile> holder = new GroupListAdapter.SuggestionGroupViewHolder(getContext(), convertView);
        convertView.setTag(holder);
        convertView.setClickable(false);
        return holder;
    }

    private class CollectionFilter extends Filter {
        /**
         * Filter runs this on its worker thread, so resultList is assigned later in publishResults.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A null constraint yields empty results; otherwise the whole latest list is returned,
            // because the constraint is not used to narrow it.
            if (constraint != null) {
                ArrayList<CommandItem> list = getAutocomplete(constraint);
                if (list != null) {
                    result.values = list;
                    result.count = list.size();
                }
            }
            return result;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Missing values keep the previous list, and zero results invalidate the drop-down
            // rather than refresh it.
            if (results != null && results.values != null) {
                resultList = (ArrayList<CommandItem>) results.values;
            }
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public Filter getFilter() {
        // A new filter is made per call; it keeps no state of its own, so instances are
        // interchangeable.
        return new CollectionFilter();
    }

    private ArrayList<CommandItem> getAutocomplete(CharSequence constraint) {
        // The semaphore starts with zero permits, so acquire waits until the stream delivers a
        // list or an error.
        Semaphore semaphore = new Semaphore(0);
        List<ArrayList<CommandItem>> result = Lists.newArrayListWithExpectedSize(1);
        // Each list received is copied into its own entry, but only the first entry is returned;
        // later lists delivered to this subscription are not read.
        commandItems.subscribe(items -> {
                    result.add(Lists.newArrayListWithExpectedSize(items.size()));
                    result.get(0).addAll(items);
                    semaphore.release();
                },
                err -> semaphore.release());
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // An interrupt is logged and the method goes on to read the result.
            e.printStackTrace();
        }

        return result.get(0);
    }
}
