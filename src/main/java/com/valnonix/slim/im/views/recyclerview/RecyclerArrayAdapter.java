package com.valnonix.slim.im.views.recyclerview;

import android.support.v7.widget.RecyclerView;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter over a list of models. Every change notifies the view for the rows it
 * touches, and each row is bound through its holder's bindModel.
 */
public abstract class RecyclerArrayAdapter<M, VH extends ModelViewHolder<M>> extends RecyclerView.Adapter<VH> {

    protected final List<M> items = Lists.newArrayList();

    @Override
    public int getItemCount() {
        return items.size();
    }

    public M getItem(int position) {
        return items.get(position);
    }

    public boolean contains(M item) {
        return items.contains(item);
    }

    public void add(M item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void add(int position, M item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void addAll(Collection<? extends M> collection) {
        int start = items.size();
        items.addAll(collection);
        notifyItemRangeInserted(start, collection.size());
    }

    public void addAll(M... newItems) {
        addAll(Arrays.asList(newItems));
    }

    /**
     * Inserts the models in the given order, the first of them at position.
     */
    public void addAll(int position, M... newItems) {
        items.addAll(position, Arrays.asList(newItems));
        notifyItemRangeInserted(position, newItems.length);
    }

    /**
     * Removes the first equal model. Nothing is notified when the model is not in the list.
     */
    public void remove(M item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bindModel(getItem(position));
    }

    /**
     * Lets the holder drop its view state before the row is reused.
     */
    @Override
    public void onViewRecycled(VH holder) {
        holder.recycle();
    }
}
