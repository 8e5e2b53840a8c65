/*
 * Lists named text patterns, each with an integer id that a styled attribute array can select, and
 * exposes the compiled regex for matching.
 */
package com.valnonix.slim.widgets.edit.entity;

import android.content.res.TypedArray;
import android.util.Patterns;

import java.util.regex.Pattern;

public enum PatternType {

    Any(0, Pattern.compile(".*")),

    Email(1, Patterns.EMAIL_ADDRESS),

    PhoneNumber(2, Patterns.PHONE),

    Mention(3, Pattern.compile("<(@user|#group|@group)\\|(\\d+)\\|([^<> \\\\/]+)>")),

    PlainMention(4, Pattern.compile("(^|\\s)[@#](\\w*)(\\w|[-_.])*(\\w+)")),

    URL(5, Patterns.WEB_URL),

    DIGIT(6, Pattern.compile("\\d+")),

    Empty(7, Pattern.compile("^\\s"));

    private final Pattern pattern;
    private final int id;

    PatternType(int id, Pattern pattern) {
        this.id = id;
        this.pattern = pattern;
    }

    /**
     * Looks up the type by the integer stored at index 0 of the attribute array; defaults to {@link #Any}.
     */
    public static PatternType valueOf(TypedArray array) {
        // A missing attribute reads as 0, which is Any, and an id no constant carries also ends at
        // Any.
        int typeId = array.getInt(0, 0);
        for (PatternType type : values()) {
            if (type.getId() == typeId) {
                return type;
            }
        }
        return Any;
    }

    public int getId() {
        return id;
    }

    public Pattern getFilter() {
        return pattern;
    }

}
