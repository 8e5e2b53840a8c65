/*
 * Keeps one adapter-wide list of decorators and copies it into each view holder at bind time, so
 * every row carries the same decorators. Holders are cleared before each copy and again when
 * recycled, so a reused holder never collects duplicates.
 */
package com.valnonix.slim.im.views.recyclerview;

import com.valnonix.slim.widgets.Decoratable;
import com.valnonix.slim.widgets.Decorator;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class DecoratableAdapter<M, VH extends DecoratableViewHolder<M>> extends RecyclerArrayAdapter<M, VH> implements
                                                                                                                      Decoratable {
    private final List<Decorator> decoratorList;

    public DecoratableAdapter() {
        decoratorList = Lists.newArrayListWithCapacity(1);
    }

    @Override
    public void clearDecorators() {
        decoratorList.clear();
    }

    @Override
    public void addDecorator(Decorator decorator) {
        decoratorList.add(decorator);
    }

    @Override
    public void addDecorators(List<Decorator> decorators) {
        decoratorList.addAll(decorators);
    }

    @Override
    public List<Decorator> getDecorators() {
        // Returns the live list itself, so changes made through it reach rows at their next bind.
        return decoratorList;
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        // Emptying the holder here means it sits in the pool with no decorators until its next
        // bind refills it.
        holder.clearDecorators();
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        // Decorators are added before the base bind runs. Clearing them first keeps
        // repeated binds from piling up copies.
        holder.clearDecorators();
        holder.addDecorators(decoratorList);
        super.onBindViewHolder(holder, position);
    }
}
