/*
 * Attaches a list of integer ids to the shared notification fields.
 */
package com.valnonix.slim.mail.core.notifications;

import java.util.ArrayList;

public class ItemNotification extends ObjectNotification {

    protected ArrayList<Integer> items;

    /**
     * Returns the field's own list, not a copy.
     */
    public ArrayList<Integer> getItems() {
        return this.items;
    }
}
