/*
 * Dialog whose content is the item view of a view holder that the subclass builds in
 * createViewHolder during construction; onCreate sets that view as content. bindModel stores the
 * model, forwards it to the holder and returns the dialog so calls can be chained.
 */
package com.valnonix.slim.im.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;

public abstract class ModelDialog<M> extends Dialog implements DialogInterface {

    private M model;
    private final ModelViewHolder<M> viewHolder;

    public ModelDialog(Context context, int themeResId) {
        super(context, themeResId);
        viewHolder = createViewHolder(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(viewHolder.itemView);
    }

    public ModelDialog bindModel(M model) {
        this.model = model;
        viewHolder.bindModel(model);
        return this;
    }

    public M getModel() {
        return this.model;
    }

    public abstract ModelViewHolder<M> createViewHolder(Context context);
}
