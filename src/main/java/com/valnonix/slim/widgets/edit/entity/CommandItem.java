package com.valnonix.slim.widgets.edit.entity;

/**
 * A suggestion of the message editor: a mention of a user, a group or everyone.
 */
public abstract class CommandItem {
    public final CommandType commandType;
    protected final String name;
    protected final long id;

    protected CommandItem(CommandType commandType, String name, long id) {
        this.commandType = commandType;
        this.name = name;
        this.id = id;
    }

    /**
     * The form the message is sent with, e.g. "<@user|7|ann>".
     */
    public abstract String getFormat();

    /**
     * The text the editor shows and completes to, e.g. "@ann"; the editor maps it back to {@link #getFormat()}.
     */
    @Override
    public String toString() {
        return commandType.command() + name;
    }
}
