/*
 * Maps each command method to the short string that value() returns: Request gives "req" and
 * Acknowledgement gives "ack".
 */
package com.valnonix.slim.common.models.im;

import com.valnonix.slim.common.models.Valuable;

/**
 * The method of a command
 */
public enum CommandMethod implements Valuable {
    /**
     * Request
     */
    Request("req"),

    /**
     * Acknowledgement
     */
    Acknowledgement("ack");

    private final String value;

    @Override
    public String value() {
        return value;
    }

    private CommandMethod(String method) {
        value = method;
    }
}
