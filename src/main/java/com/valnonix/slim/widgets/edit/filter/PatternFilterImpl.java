/*
 * Compiles a regex once and uses it to accept or reject strings, returning the input on a match or
 * null otherwise. Equality and hashing follow the regex source text.
 */
package com.valnonix.slim.widgets.edit.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFilterImpl implements PatternFilter<String> {
    private final Pattern pattern;

    public PatternFilterImpl(String regEx) {
        pattern = Pattern.compile(regEx);
    }

    @Override
    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Returns the input if the pattern occurs anywhere in it, otherwise null.
     */
    @Override
    public String filter(String string) {
        Matcher matcher = getPattern().matcher(string);
        // find() matches anywhere in the input, so regex "\d+" accepts "a1b"; anchor the pattern
        // to require a whole-string match.
        return matcher.find() ? string : null;
    }

    @Override
    public String toString() {
        return "PatternFilterImpl{pattern=" + pattern + '}';
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            PatternFilterImpl that = (PatternFilterImpl) o;
            // Compares the source strings because Pattern does not override equals, and hashCode
            // hashes the same text to stay consistent with it.
            result = pattern.pattern().equals(that.pattern.pattern());
        }
        return result;

    }

    @Override
    public int hashCode() {
        return pattern.pattern().hashCode();
    }
}
