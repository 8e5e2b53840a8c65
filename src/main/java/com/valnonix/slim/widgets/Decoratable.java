/*
 * Contract for objects holding a list of Decorator entries that can be added or cleared.
 */
package com.valnonix.slim.widgets;

import java.util.List;

public interface Decoratable {

    void addDecorator(Decorator decorator);

    void addDecorators(List<Decorator> decorator);

    void clearDecorators();

    List<Decorator> getDecorators();
}
