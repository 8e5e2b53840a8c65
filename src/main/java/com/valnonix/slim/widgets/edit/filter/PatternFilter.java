/*
 * Declares a regex-backed filter that accepts or rejects an input value.
 */
package com.valnonix.slim.widgets.edit.filter;

import java.util.regex.Pattern;

public interface PatternFilter<T> {

    public Pattern getPattern();

    public String filter(T unfiltered);

}
