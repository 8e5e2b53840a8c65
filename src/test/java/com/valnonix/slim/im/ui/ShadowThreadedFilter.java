package com.valnonix.slim.im.ui;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Filters on the framework's own worker thread as on a phone. Robolectric's ShadowFilter filters on
 * the calling (main) thread, where SlimCommandAdapter's filter, which waits for the suggestions the
 * main thread hands over, would wait forever.
 */
@Implements(Filter.class)
public class ShadowThreadedFilter {
    @RealObject
    private Filter realFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, realFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
