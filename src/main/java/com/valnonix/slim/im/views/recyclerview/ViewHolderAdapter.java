package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter whose rows are built and bound through {@link ModelViewHolder}s. The holder is
 * kept in its item view's tag, so a reused row gets its holder back.
 */
public abstract class ViewHolderAdapter<M, VH extends ModelViewHolder<M>> extends ArrayAdapter<M> {

    public ViewHolderAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ViewHolderAdapter(Context context, int resource, List<M> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            holder = onCreateViewHolder(parent, getItemViewType(position));
            holder.itemView.setTag(holder);
        } else {
            // A reused row drops what it showed for its previous model before it is bound again.
            holder = (VH) convertView.getTag();
            holder.recycle();
        }
        holder.bindModel(getItem(position));
        return holder.itemView;
    }

    protected abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Releases what the adapter holds when its list goes away.
     */
    public abstract void recycle();
}
