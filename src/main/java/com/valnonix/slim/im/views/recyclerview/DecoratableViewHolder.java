/*
 * Gives a model view holder its own decorator list, which DecoratableAdapter refills from the
 * adapter's list at each bind and empties on recycle.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.view.View;

import com.valnonix.slim.widgets.Decoratable;
import com.valnonix.slim.widgets.Decorator;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class DecoratableViewHolder<M> extends ModelViewHolder<M> implements Decoratable {
    private final List<Decorator> decoratorList;

    public DecoratableViewHolder(View itemView) {
        super(itemView);

        decoratorList = Lists.newArrayListWithCapacity(1);
    }

    @Override
    public void addDecorators(List<Decorator> decorators) {
        // Appends without removing duplicates, so callers clear the list first when replacing the
        // set.
        decoratorList.addAll(decorators);
    }

    @Override
    public void addDecorator(Decorator decorator) {
        decoratorList.add(decorator);
    }

    @Override
    public void clearDecorators() {
        decoratorList.clear();
    }

    @Override
    public List<Decorator> getDecorators() {
        return decoratorList;
    }
}
