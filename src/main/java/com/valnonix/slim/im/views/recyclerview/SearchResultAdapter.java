/*
 * ArrayAdapter for search results that mixes users and groups under two sticky headers. Each item
 * is reduced to a ConversationProfile, unwrapping ConversationInfo when needed. User profiles get
 * header id 1 and a member row; all others get header id 0 and a group row. Row views are reused
 * when their tagged holder matches the profile kind and inflated afresh otherwise, with each
 * holder stored in its view's tag.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.FormattedDateBuilder;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SearchResultAdapter<T> extends ArrayAdapter<T> implements StickyListHeadersAdapter {
    private static final int HEADER_ID_GROUP = 0;
    private static final int HEADER_ID_USER = 1;

    private LayoutInflater inflater;
    private final FormattedDateBuilder dateBuilder;

    public SearchResultAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
        dateBuilder = new FormattedDateBuilder(context);
    }

    /**
     * A ConversationInfo item yields its profile field; every other item is cast to
     * ConversationProfile, so an item of any other type throws ClassCastException.
     */
    private ConversationProfile getProfile(int position) {
        T item = getItem(position);
        final ConversationProfile context;
        if (item instanceof ConversationInfo) {
            context = ((ConversationInfo) item).profile;
        } else {
            context = (ConversationProfile) item;
        }
        return context;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder viewHolder;
        // Inflates and tags a holder once per header view, then reads it back from the tag on
        // reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_result_list_header, parent, false);
            viewHolder = new HeaderViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }

        viewHolder.bindModel(getProfile(position));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        ConversationProfile profile = getProfile(position);

        // The list starts a new header wherever this id changes between neighbouring items, so
        // users and groups show as separate sections only when they are grouped in the data.
        return profile.isUserProfile() ? HEADER_ID_USER : HEADER_ID_GROUP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ConversationProfile profile = getProfile(position);
        ModelViewHolder viewHolder;
        if (convertView == null) {

            convertView = createView(parent, profile);
            // createView always sets the tag, so this cast yields the holder it just made.
            viewHolder =  (ModelViewHolder) convertView.getTag();

        } else {
            viewHolder = (ModelViewHolder) convertView.getTag();

            // Recycled view holds the wrong kind of holder for this profile, so inflate a new one
            if (!(viewHolder instanceof MemberViewHolder && profile.isUserProfile()) &&
                    !(viewHolder instanceof GroupViewHolder && !profile.isUserProfile())) {

                convertView = createView(parent, profile);
                viewHolder = (ModelViewHolder) convertView.getTag();
            }
        }

        // Binds through the raw ModelViewHolder type, so one call serves both member and group
        // holders.
        viewHolder.bindModel(profile);
        return convertView;

    }

    /**
     * User profiles get a group_member_item row with a MemberViewHolder. Any other profile gets a
     * group_item row with a GroupViewHolder that shares the adapter's date builder.
     */
    private View createView(ViewGroup parent, ConversationProfile profile) {
        View view;

        if (profile.isUserProfile()) {
            view = inflater.inflate(R.layout.group_member_item, parent, false);
            MemberViewHolder viewHolder = new MemberViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = inflater.inflate(R.layout.group_item, parent, false);
            GroupViewHolder viewHolder = new GroupViewHolder(view, dateBuilder);
            view.setTag(viewHolder);
        }

        return view;
    }


    /**
     * Shows the fixed label "Members..." over user results and "Groups..." over everything else.
     */
    public static class HeaderViewHolder extends ModelViewHolder<ConversationProfile> {
        final TextView headerName;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerName = UiUtilities.getView(itemView, R.id.header_name_tv);
        }

        @Override
        public void bindModel(ConversationProfile profile) {
            if(profile.isUserProfile()) {
                headerName.setText("Members...");
            } else {
                headerName.setText("Groups...");
            }
        }

        @Override
        public void recycle() {

        }
    }
}
