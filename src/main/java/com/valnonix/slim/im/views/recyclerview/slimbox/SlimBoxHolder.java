/*
 * Carries one list change: its kind, the old and new positions, and either a single item or a list
 * of items, all in public fields.
 */
package com.valnonix.slim.im.views.recyclerview.slimbox;

import com.valnonix.slim.im.models.SlimBoxItem;

import java.util.List;

public class SlimBoxHolder {
    public enum GenType {
        ADD,
        BATCH_ADD_BOTTOM,
        MOVE,
        UPDATE,
        BATCH_UPDATE,
        REMOVE,
        RELOAD,
    }

    public GenType genType;
    public int oldIndex;
    public int newIndex;
    public SlimBoxItem message;
    public List<SlimBoxItem> messages;
}
