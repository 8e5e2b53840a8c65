/*
 * Pairs a regex source, compiled once case-insensitively, with an optional Transformer and
 * ViewSpanRenderer that callers may leave null.
 */
package com.valnonix.slim.widgets;

import com.valnonix.slim.widgets.edit.transformer.Transformer;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

import java.util.regex.Pattern;

public class Decorator {

    public final String source;

    public final Pattern pattern;

    public Transformer transformer;

    public ViewSpanRenderer viewSpanRenderer;

    public Decorator(String source) {
        this.source = source;
        // An invalid source throws PatternSyntaxException here.
        this.pattern = Pattern.compile(source, Pattern.CASE_INSENSITIVE);
    }
}
