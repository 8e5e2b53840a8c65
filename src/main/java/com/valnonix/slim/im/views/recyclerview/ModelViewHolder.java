/*
 * Base holder binding one model of type M to its views; subclasses implement bindModel and recycle
 * and report clicks through OnItemClickListener as row plus tapped view.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ModelViewHolder<M> extends RecyclerView.ViewHolder {

    public ModelViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindModel(M model);

    public abstract void recycle();

    public interface OnItemClickListener {
        void onClick(View itemView, View targetView);
    }
}
