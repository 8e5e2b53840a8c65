package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.OnlineStatus;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.UserPresence;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationContexts;
import com.valnonix.slim.im.viewmodels.ConversationSectionViewModel;
import com.valnonix.slim.im.views.OnlineStatusIndicatorView;
import com.valnonix.slim.widgets.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Sticky-header list of conversation sections. Items must stay in SECTION_COMPARATOR order,
 * because the binary searches in findPositionForSection depend on it. Each row's header comes from
 * sectionType 1 to 3, or from its target type otherwise.
 */
public class ConversationSectionAdapter extends
                                       StickyViewHolderAdapter<ConversationContext, ConversationSectionAdapter.ItemViewHolder, ConversationSectionAdapter.HeaderViewHolder> {

    private static final int HEADER_STARRED_CONVERSATION = 0;
    private static final int HEADER_STARRED_MAIL_FOLDER = 1;
    private static final int HEADER_STARRED_FILE_FOLDER = 2;
    /**
     * Header ids 0 to 2 belong to the starred groups, so target-type headers are shifted past
     * them: ordinal 0 maps to 3, ordinal 1 to 4.
     */
    private static final int HEADER_POSITION_OFFSET = 3; // 0, 1, 2

    /**
     * The caller's list is stored as given, so changes made here show up in it and the other way
     * round.
     */
    final ArrayList<ConversationContext> items;
    private final LayoutInflater inflater;

    public ConversationSectionAdapter(Context context, int textViewResourceId, ArrayList<ConversationContext> objects) {
        super(context, textViewResourceId);
        this.items = objects;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Appends at the end without re-sorting, so the collection must fit after the current items in
     * comparator order. A null collection is ignored and triggers no refresh.
     */
    @Override
    public void addAll(Collection<? extends ConversationContext> collection) {
        if (collection != null) {
            items.addAll(collection);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(ConversationContext... items) {
        // The varargs array is wrapped as a fixed-size list and handed to the collection overload.
        addAll(Arrays.asList(items));
    }

    /**
     * Inserts at the sorted position. If the comparator finds an equal section already present,
     * nothing changes.
     */
    public void starSection(ConversationContext conversationSection) {
        if (conversationSection == null) return;
        int position = findPositionForSection(conversationSection);
        if (position < 0) {
            // One of starred conversations is changed
            items.add(-position - 1, conversationSection);
            notifyDataSetChanged();
        }
    }

    /**
     * Only sections of type 1 are removed; a match of any other type stays.
     */
    public void unstarSection(long id, PinableTargetType targetType) {
        ConversationContext section = findSectionById(id, targetType);
        if (section != null && section.sectionType == ConversationContext.FAVORITE_CONVERSATION) {
            items.remove(section);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the first section matching both id and target type, or null. The same id can occur
     * under different target types.
     */
    public ConversationContext findSectionById(long id, PinableTargetType targetType) {
        ConversationContext result = null;
        for (ConversationContext item : items) {
            if (item.getTargetId() == id && item.getTargetType() == targetType) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * @param conversationSection
     * @return position >= 0, if the section exists; negative (-index-1), if the section does NOT exist;
     */
    public int findPositionForSection(ConversationContext conversationSection) {
        // The result only means something while items stay sorted by SECTION_COMPARATOR.
        return Collections.binarySearch(items, conversationSection, ConversationSectionViewModel.SECTION_COMPARATOR);
    }

    /**
     * Type 1 sections go to their sorted slot. A type 2 section goes just before the "more" entry
     * of the same target type if there is one, otherwise to its sorted slot. Other types are
     * ignored.
     */
    public void addSection(ConversationContext conversationSection) {
        if (conversationSection.sectionType == ConversationContext.FAVORITE_CONVERSATION) {
            int position = findPositionForSection(conversationSection);
            if (position < 0) {
                // One of starred conversations is changed
                items.add(-position - 1, conversationSection);
                notifyDataSetChanged();
            }
        } else if (conversationSection.sectionType == ConversationContext.FAVORITE_MAIL_FOLDER) {
            int moreEntryIndex = findMoreEntryIndex(conversationSection.getTargetType());
            if (moreEntryIndex > 0) {
                ConversationContext moreEntry = items.get(moreEntryIndex);
                moreEntry.setSourceName(conversationSection.getSourceName());
            }
            if (moreEntryIndex != -1) {
                // Inserting at the "more" entry's index pushes it down one place, so it stays
                // after the new section.
                items.add(moreEntryIndex, conversationSection);
                notifyDataSetChanged();
            } else {
                int position = findPositionForSection(conversationSection);
                if (position < 0) {
                    // One of mail folder sections is changed
                    items.add(-position - 1, conversationSection);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns the index of the first "more" entry for the target type, or -1.
     */
    private int findMoreEntryIndex(PinableTargetType targetType) {
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            ConversationContext item = items.get(i);
            if (ConversationContexts.isMoreEntry(item) && item.getTargetType() == targetType) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Unknown pinables are ignored. An update can change a section's sort key, so the whole list
     * is re-sorted to keep the binary searches valid.
     */
    public void updateSection(Pinable pinable) {
        ConversationContext section = findSectionById(pinable.getTargetId(), pinable.getTargetType());
        if (section == null) return;
        section.updatePinable(pinable);

        Collections.sort(items, ConversationSectionViewModel.SECTION_COMPARATOR);
        notifyDataSetChanged();
    }

    public void removeSection(long targetId, PinableTargetType targetType) {
        ConversationContext section = findSectionById(targetId, targetType);
        if (section != null) {
            items.remove(section);
            notifyDataSetChanged();
        }
    }

    public void updatePresence(UserPresence userPresence) {
        // Presence is matched only against User sections; a channel or group with the same id is
        // left untouched.
        ConversationContext section = findSectionById(userPresence.id, PinableTargetType.User);
        if (section != null) {
            section.onlineStatus = userPresence.status;
            notifyDataSetChanged();
        }
    }

    /**
     * Drops every mail folder section except the "more" entries. Their source name is cleared, so
     * their labels fall back to the add-mailbox text. The iterator's remove is what allows removal
     * during the loop. The list is refreshed even when nothing changed.
     */
    public void deleteFolderOfMailbox(MailboxProfile mailbox) {
        Iterator<ConversationContext> iterator = items.iterator();
        while (iterator.hasNext()) {
            ConversationContext item = iterator.next();
            if (item.getTargetType() == PinableTargetType.MailFolder) {
                if (!ConversationContexts.isMoreEntry(item)) {
                    iterator.remove();
                }
                else {
                    item.setSourceName(null);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.conversation_section_list_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public long getHeaderId(int position) {
        // sectionType decides the header before the target type is considered.
        ConversationContext section = getItem(position);
        if (section.sectionType == ConversationContext.FAVORITE_CONVERSATION) {
            return HEADER_STARRED_CONVERSATION;
        } else if (section.sectionType == ConversationContext.FAVORITE_MAIL_FOLDER) {
            return HEADER_STARRED_MAIL_FOLDER;
        } else if (section.sectionType == ConversationContext.FAVORITE_FILE_FOLDER) {
            return HEADER_STARRED_FILE_FOLDER;
        } else {
            return getItem(position).getTargetType().ordinal() + HEADER_POSITION_OFFSET;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ConversationContext getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes whenever a section is inserted or removed ahead
        // of it.
        return position;
    }

    @Override
    protected ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.conversation_section_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void recycle() {
    }

    public static class HeaderViewHolder extends ModelViewHolder<ConversationContext> {
        final TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = UiUtilities.getView(itemView, R.id.conversation_section_header_tv);
        }

        @Override
        public void bindModel(ConversationContext conversationSection) {

            if (conversationSection.sectionType == ConversationContext.FAVORITE_CONVERSATION) {
                title.setText(R.string.section_header_starred);
                setIcon(R.drawable.ic_category_pin);
            } else if (conversationSection.sectionType == ConversationContext.FAVORITE_MAIL_FOLDER) {
                // Without a source name, the generic mail header text is used.
                if (conversationSection.getSourceName() == null) {
                    title.setText(R.string.conversation_section_category_mail);
                } else {
                    title.setText(conversationSection.getSourceName());
                }
                setIcon(R.drawable.ic_category_mail);
            } else if (conversationSection.sectionType == ConversationContext.FAVORITE_FILE_FOLDER) {
                title.setText(R.string.section_header_file);
                setIcon(R.drawable.ic_category_file);
            } else {
                switch (conversationSection.getTargetType()) {
                    case Premier:
                    case Channel:
                        title.setText(R.string.section_header_channel);
                        break;
                    case User:
                        title.setText(R.string.section_header_direct);
                        break;
                    case Group:
                        title.setText(R.string.section_header_group);
                }
            }
        }

        private void setIcon(int drawableRes) {
            title.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        }

        @Override
        public void recycle() {

        }
    }

    public static class ItemViewHolder extends ModelViewHolder<ConversationContext> {
        final Context context;
        final TextView labelView;
        final OnlineStatusIndicatorView indicatorView;
        final BadgeView badgeView;
        final View containerView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            labelView = UiUtilities.getView(itemView, R.id.conversation_section_item_tv);
            indicatorView = UiUtilities.getView(itemView, R.id.user_online_indicator_iv);
            badgeView = UiUtilities.getView(itemView, R.id.conversation_section_badge_tv);
            containerView = UiUtilities.getView(itemView, R.id.conversation_section_container_ll);
        }

        @Override
        public void bindModel(ConversationContext conversationSection) {
            // The badge is made visible up front and hidden only for "more" entries, mail folders
            // and attachments. A recycled view would otherwise keep the previous row's visibility.
            int stringResId = R.string.member_nickname_fmt;
            int cornerDrawableId = 0;
            int arrowDrawableId = 0;
            badgeView.setVisibility(View.VISIBLE);
            if (ConversationContexts.isMoreEntry(conversationSection)) {
                if (conversationSection.sectionType == ConversationContext.FAVORITE_CONVERSATION) {
                    stringResId = R.string.conversation_more_fmt;
                    arrowDrawableId = R.drawable.ic_sub_menu_indicator;
                } else if (conversationSection.sectionType == ConversationContext.FAVORITE_MAIL_FOLDER) {
                    if (conversationSection.getSourceName() != null) {
                        stringResId = R.string.mail_folder_more_fmt;
                    } else {
                        stringResId = R.string.conversation_section_more_add_mailbox;
                    }
                    arrowDrawableId = R.drawable.ic_sub_menu_indicator;
                } else if (conversationSection.sectionType == ConversationContext.FAVORITE_FILE_FOLDER &&
                           conversationSection.getTargetType() == PinableTargetType.MailAttachments) {
                    // This writes the name onto the model itself, and it is then formatted with
                    // the default member nickname format.
                    conversationSection.setName(context.getString(R.string.view_all_attachments));
                    arrowDrawableId = R.drawable.ic_sub_menu_indicator;
                }
                badgeView.setVisibility(View.GONE);
                indicatorView.setVisibility(View.GONE);
            } else {
                if (conversationSection.getTargetType() == PinableTargetType.Channel) {
                    stringResId = R.string.channel_name_fmt;
                    cornerDrawableId = R.drawable.ic_conv_type_topic;
                    indicatorView.setVisibility(View.GONE);
                } else if (conversationSection.getTargetType() == PinableTargetType.Premier) {
                    stringResId = R.string.channel_name_fmt;
                    cornerDrawableId = R.drawable.ic_conv_type_premier;
                    indicatorView.setVisibility(View.GONE);
                } else if (conversationSection.getTargetType() == PinableTargetType.Group) {
                    stringResId = R.string.group_nickname_fmt;
                    cornerDrawableId = R.drawable.ic_conv_type_group;
                    indicatorView.setVisibility(View.GONE);
                } else if (conversationSection.getTargetType() == PinableTargetType.User) {
                    // A section with no presence yet is shown as offline.
                    OnlineStatus status = conversationSection.onlineStatus == null ? OnlineStatus.Offline
                                                                                   : conversationSection.onlineStatus;
                    indicatorView.setVisibility(View.VISIBLE);
                    indicatorView.setStatus(status);
                } else if (conversationSection.getTargetType() == PinableTargetType.MailFolder) {
                    badgeView.setVisibility(View.GONE);
                    indicatorView.setVisibility(View.GONE);
                } else if (conversationSection.getTargetType() == PinableTargetType.MailAttachments) {
                    badgeView.setVisibility(View.GONE);
                    indicatorView.setVisibility(View.GONE);
                }
            }
            labelView.setCompoundDrawablesWithIntrinsicBounds(cornerDrawableId, 0, arrowDrawableId, 0);
            // A null name becomes empty so the label never reads "null".
            String name = conversationSection.getName() == null ? "" : conversationSection.getName();
            labelView.setText(context.getString(stringResId, name));

            // Without an unread status the badge count is zero.
            badgeView.setCount(conversationSection.getUnreadStatus() == null ? 0
                                                                             : conversationSection.getUnreadStatus().count);
            if (conversationSection.checked) {
                containerView.setBackgroundResource(R.drawable.section_item_chosen_bg);
            } else {
                containerView.setBackgroundResource(0);
            }
        }

        @Override
        public void recycle() {

        }
    }
}
