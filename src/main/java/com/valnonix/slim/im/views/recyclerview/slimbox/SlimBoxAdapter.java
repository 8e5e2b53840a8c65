package com.valnonix.slim.im.views.recyclerview.slimbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.im.models.SlimBoxItem;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.viewmodels.UpdateParams;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.im.views.recyclerview.RecyclerArrayAdapter;

import java.util.Collections;

import rx.Observable;
import rx.functions.Func1;

public class SlimBoxAdapter extends RecyclerArrayAdapter<SlimBoxItem, ModelViewHolder<SlimBoxItem>> {
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_ITEM_MSG_IM = 0;
    private static final int TYPE_ITEM_MSG_MAIL_THREAD = 1;
    private static final int TYPE_SPECIAL_LOAD_MORE  = 2;

    private final Context context;
    private final LayoutInflater factory;
    private final FormattedDateBuilder dateBuilder;

    public SlimBoxAdapter(
            Context context,
            FormattedDateBuilder dateBuilder) {
        super();
        this.context = context;
        this.dateBuilder = dateBuilder;
        this.factory = LayoutInflater.from(context);
    }

    /**
     * Called when RecyclerView needs a new {@link ModelViewHolder} of the given type to represent
     * an item.
     * <p>This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.</p>
     * <p>The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(ModelViewHolder, int)}. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.</p>
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     *
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(ModelViewHolder, int)
     */
    @Override
    public ModelViewHolder<SlimBoxItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        ModelViewHolder<SlimBoxItem> viewHolder;

        switch (viewType) {
            case TYPE_ITEM_MSG_IM: {
                final View itemView = factory.inflate(R.layout.slim_box_message_item_im, parent, false);
                viewHolder = new IMMessageViewHolder(context, itemView, dateBuilder);
            } break;

            case TYPE_ITEM_MSG_MAIL_THREAD: {
                final View itemView = factory.inflate(R.layout.slim_box_message_item_mail_thread, parent, false);
                viewHolder = new ThreadMessageViewHolder(context, itemView, dateBuilder);
            } break;

            case TYPE_SPECIAL_LOAD_MORE: {
                final View itemView = factory.inflate(R.layout.slim_box_message_item_special_load_more, parent, false);
                viewHolder = new LoadMoreViewHolder(itemView);
            } break;

            default: {
                throw new IllegalArgumentException("unsupported view type");
            }
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_UNKNOWN;

        final SlimBoxItem message = getItem(position);
        // target id -999 marks the "load more" placeholder item
        if (message.getTargetId() == SlimBoxItem.ID_SPECIAL_LOAD_MORE) {
            viewType = TYPE_SPECIAL_LOAD_MORE;
        } else {
            final PinableTargetType targetType = message.getTargetType();
            switch (targetType) {
                case User:
                case Group:
                case Channel:
                case Premier:
                    viewType = TYPE_ITEM_MSG_IM;
                    break;

                case MailThread:
                    viewType = TYPE_ITEM_MSG_MAIL_THREAD;
                    break;
            }
        }

        return viewType;
    }

    public int findPosition(SlimBoxItem message) {
        return Collections.binarySearch(items, message);
    }

    public SlimBoxHolder findPosition(final long targetId) {
        final SlimBoxHolder holder = new SlimBoxHolder();
        holder.oldIndex = -1;
        holder.newIndex = -1;
        holder.message = Observable.from(items)
                .toBlocking()
                .firstOrDefault(null, new Func1<SlimBoxItem, Boolean>() {
                    @Override
                    public Boolean call(SlimBoxItem message) {
                        holder.oldIndex++;
                        return message.getTargetId() == targetId;
                    }
                });
        return holder;
    }

    public SlimBoxHolder findPosition(UpdateParams updateParams) {
        final PinableTargetType targetType = updateParams.getTargetType();
        final long targetId = updateParams.getTarget();
        final SlimBoxHolder holder = new SlimBoxHolder();
        holder.oldIndex = -1;
        holder.newIndex = -1;
        holder.message = Observable.from(items)
                .toBlocking()
                .firstOrDefault(null, new Func1<SlimBoxItem, Boolean>() {
                    @Override
                    public Boolean call(SlimBoxItem message) {
                        holder.oldIndex++;
                        return message.getTargetType().toString().equals(targetType.toString()) && message.getTargetId() == targetId;
                    }
                });

        return holder;
    }

    public void insertMessage(int index, SlimBoxItem object) {
        if (index >= 0) {
            items.add(index, object);
            notifyItemInserted(index);
            notifyItemChanged(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Remove the given object in this adapter.
     *
     * @param object The object to remove.
     */
    @Override
    public void remove(SlimBoxItem object) {
        items.remove(object);
    }
}
