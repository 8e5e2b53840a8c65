/*
 * Holds search hits in items and a total count, both starting empty.
 */
package com.valnonix.slim.common.models.im;

import com.google.common.collect.Lists;

import java.util.List;

public class SearchResult<T> {
    public List<T> items = Lists.newArrayListWithCapacity(1);
    public int total = 0;
}
