/*
 * Feeds conversation messages to a RecyclerView, using each message type's ordinal as the view
 * type and creating holders through MessageViewHolders. On bind it decides whether a message is
 * combined with the one before it, binds the model and, for file holders, starts the thumbnail
 * load. Clicks and long clicks from holders of operable types are forwarded to externally set
 * listeners. The same thumbnail loader also serves Glide preloading. Items are updated in place
 * either by binary search on the sorted list or, for send status, by client id.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.utils.ThumbnailLoader;
import com.valnonix.slim.im.views.recyclerview.DecoratableAdapter;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder.OnItemClickListener;
import com.valnonix.slim.widgets.Decoratable;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for conversation content.
 */
public class MessageAdapter extends DecoratableAdapter<ConversationMessage, MessageViewHolder>
        implements View.OnLongClickListener, ModelViewHolder.OnItemClickListener, Decoratable,
        ListPreloader.PreloadModelProvider<ConversationMessage> {
    /**
     * 10 minutes.
     */
    private static final int MESSAGE_COMBINE_INTERVAL = 10 * 60 * 1000;
    /**
     * Receives thumbnail views from file holders so that Glide preloads are sized like the visible
     * thumbnails.
     */
    private ViewPreloadSizeProvider<ConversationMessage> preloadSizeProvider;
    private final FormattedDateBuilder dateBuilder;
    private final ThumbnailLoader thumbnailLoader;
    private final int viewStyle;
    private OnItemClickListener onItemClickListener;
    private View.OnLongClickListener onLongClickListener;

    /**
     * When false, onBindViewHolder leaves each message's combined flag as it already is.
     */
    private boolean combineable = true;

    public MessageAdapter(int viewStyle, FormattedDateBuilder dateBuilder,
                          ThumbnailLoader thumbnailLoader,
                          ViewPreloadSizeProvider<ConversationMessage> preloadSizeProvider) {
        this.viewStyle = viewStyle;
        this.dateBuilder = dateBuilder;
        this.thumbnailLoader = thumbnailLoader;
        this.preloadSizeProvider = preloadSizeProvider;
    }

    public MessageAdapter(FormattedDateBuilder dateBuilder,
                          ThumbnailLoader thumbnailLoader,
                          ViewPreloadSizeProvider<ConversationMessage> preloadSizeProvider) {
        // Delegates with view style 0.
        this(0, dateBuilder, thumbnailLoader, preloadSizeProvider);
    }

    public void setOnClickListener(OnItemClickListener clickListener) {
        this.onItemClickListener = clickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.onLongClickListener = longClickListener;
    }

    public void setCombineable(boolean combineable) {
        this.combineable = combineable;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final MessageViewHolder viewHolder = MessageViewHolders.create(parent, viewType, dateBuilder);
        viewHolder.setViewStyle(viewStyle);
        // Listeners are attached once when the holder is created, not on every bind.
        setupViewListener(viewHolder, viewType);

        return viewHolder;
    }

    private void setupViewListener(MessageViewHolder viewHolder, int viewType) {
        // Only File, Text, Introduction and Comment holders get click and long-click wiring;
        // holders of other types get none here.
        if (messageOperableFilter(viewType)) {
            viewHolder.itemView.setLongClickable(true);
            viewHolder.itemView.setOnLongClickListener(this);
            viewHolder.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View rootView, View view) {
        if (onItemClickListener != null) {
            onItemClickListener.onClick(rootView, view);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false when no listener is set, so the long press is not consumed.
        return onLongClickListener != null && onLongClickListener.onLongClick(v);
    }

    /**
     * Scans from the end and returns the last index whose id is at most time; for example, ids 10,
     * 20, 30 with time 25 give index 1. When nothing matches it returns the last index, and an
     * empty list gives -1.
     */
    public int findPositionForMessage(long time) {
        int index = items.size() - 1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (time >= items.get(i).id()) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Matches the entry nearest the end with this client id, or returns -1 when none has it.
     */
    private int findPositionForMessageByClientId(int clientId) {
        int index = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (clientId == items.get(i).message.clientId) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void updateMessage(ConversationMessage message) {
        // binarySearch requires items sorted by ConversationMessage's natural order and returns a
        // negative value when the message is absent, so only an existing entry is replaced.
        int position = Collections.binarySearch(items, message);
        if (position != -1 && position >= 0) {
            items.set(position, message);
            notifyItemChanged(position);
        }
    }

    public void updateSendStatus(Message message) {
        int position = findPositionForMessageByClientId(message.clientId);
        if (position != -1 && position >= 0) {
            // Only the stored message's sendStatus is overwritten; the rest of the stored item is
            // kept.
            items.get(position).message.sendStatus = message.sendStatus;
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final ConversationMessage message = getItem(position);

        // Position 0 has no predecessor and is skipped here, so its combined flag stays as
        // previously set.
        if (combineable && messageCombineableFilter(message) && position > 0) {
            final ConversationMessage item = getItem(position - 1);

            // With MESSAGE_COMBINE_INTERVAL at 600000, a message created 300000 after the previous
            // one from the same sender reference is combined, while one created 700000 later is
            // not. Both items must also pass messageCombineableFilter.
            message.setCombined(item != null && messageCombineableFilter(item)
                            && message.sender == item.sender
                            && message.createdTime - item.createdTime <= MESSAGE_COMBINE_INTERVAL
            );

        }

        holder.bindModel(message);
        // File holders also get the shared loader and preload size provider to fill their image
        // thumbnail.
        if (holder instanceof FileMessageViewHolder) {
            ((FileMessageViewHolder) holder).loadImageThumbnail(thumbnailLoader, preloadSizeProvider, message);
        }
    }

    @Override
    public List<ConversationMessage> getPreloadItems(int position) {
        // Preloads exactly one model per adapter position.
        return Collections.singletonList(items.get(position));
    }

    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(ConversationMessage item) {
        // No target view is passed, because preloading only fetches the image ahead of display.
        return thumbnailLoader.beginImageLoad(item, null, true);
    }

    /**
     * Files, events, comments, invalid messages and messages with subgroups are never combined,
     * whether as the current item or as its predecessor.
     */
    private boolean messageCombineableFilter(ConversationMessage message) {
        return message.isValid()
                && message.type != ConversationMessageType.File
                && message.type != ConversationMessageType.Event
                && message.type != ConversationMessageType.Comment
                && !message.hasSubGroups();
    }

    private boolean messageOperableFilter(int itemType) {
        return itemType == ConversationMessageType.File.ordinal()
                || itemType == ConversationMessageType.Text.ordinal()
                || itemType == ConversationMessageType.Introduction.ordinal()
                || itemType == ConversationMessageType.Comment.ordinal();
    }
}
