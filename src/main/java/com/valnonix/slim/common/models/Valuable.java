package com.valnonix.slim.common.models;

/**
 * An enum constant with a string form for the wire, which often differs from its name.
 */
public interface Valuable {
    String value();
}
