/*
 * Extends the view-holder list adapter so it can also hand sticky section headers to
 * StickyListHeadersAdapter consumers. A header view is built by the subclass factory the first
 * time the list asks for it. Its holder is stored in the view's tag, and the holder is rebound to
 * the row's model whenever the list passes that view back for reuse.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class StickyViewHolderAdapter<M, VH extends ModelViewHolder<M>, HD extends ModelViewHolder<M>> extends ViewHolderAdapter<M, VH> implements StickyListHeadersAdapter {

    public StickyViewHolderAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    public StickyViewHolderAdapter(Context context, int layoutResourceId, List<M> objects) {
        super(context, layoutResourceId, objects);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HD header;

        if (convertView == null) {
            header = onCreateHeaderViewHolder(parent, getItemViewType(position));
            header.itemView.setTag(header);
        } else {
            // A recycled header view must be one this method created, because its tag is cast
            // straight back to the header holder type.
            header = (HD) convertView.getTag();
        }

        M item = getItem(position);
        header.bindModel(item);

        return header.itemView;
    }

    @Override
    public abstract void recycle();

    protected abstract HD onCreateHeaderViewHolder(ViewGroup parent, int viewType);
}
