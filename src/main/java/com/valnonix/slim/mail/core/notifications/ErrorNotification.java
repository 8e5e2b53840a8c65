/*
 * Adds a text description to the shared notification fields, alongside the numeric error code.
 */
package com.valnonix.slim.mail.core.notifications;

public class ErrorNotification extends ObjectNotification {
    protected String description;

    public String getDescription() {
        return this.description;
    }
}
