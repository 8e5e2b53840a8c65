/*
 * Lists mention command kinds, each with its prefix character. fromString maps text back to a kind
 * by checking the prefix table first, then the constant names, and falls back to Unknown.
 */
package com.valnonix.slim.widgets.edit.entity;

import com.google.common.base.Enums;
import com.google.common.collect.ImmutableMap;

public enum  CommandType {
    Mention("@"),
    UserMention("@"),
    UsersMention("@"),
    GroupMention("#"),
    Unknown("?");

    /**
     * Only Mention and GroupMention are keyed. So "@" always resolves to Mention, even though
     * UserMention and UsersMention share that prefix.
     */
    private static final ImmutableMap<String, CommandType> enumMap = ImmutableMap.<String, CommandType>builder()
            .put(Mention.command(), Mention)
            .put(GroupMention.command(), GroupMention)
            .build();

    private final String command;

    CommandType(String command) {
        this.command = command;
    }

    public String command() {
        return command;
    }

    /**
     * Resolves a command prefix or an enum constant name; falls back to {@link #Unknown}.
     */
    public static CommandType fromString(String type) {
        String val = type.trim();
        return enumMap.containsKey(val) ? enumMap.get(val) : Enums.getIfPresent(CommandType.class, val).or(Unknown);
    }
}
