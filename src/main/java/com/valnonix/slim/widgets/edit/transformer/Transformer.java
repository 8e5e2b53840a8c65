package com.valnonix.slim.widgets.edit.transformer;

import java.util.regex.Matcher;

public interface Transformer<T> {

    public T call(String matchedText, Matcher matchedValue);
}
