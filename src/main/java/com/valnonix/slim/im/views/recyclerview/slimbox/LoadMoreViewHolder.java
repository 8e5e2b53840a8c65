/*
 * Holds the row for a placeholder item; the holder keeps no per-item fields, so binding and
 * recycling leave its view unchanged.
 */
package com.valnonix.slim.im.views.recyclerview.slimbox;

import android.view.View;

import com.valnonix.slim.im.models.SlimBoxItem;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;

class LoadMoreViewHolder extends ModelViewHolder<SlimBoxItem> {

    public LoadMoreViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindModel(SlimBoxItem slimBoxItem) {
        // do nothing
    }

    @Override
    public void recycle() {
        // do nothing
    }
}
