/*
 * Mutable holder for three public strings (an id plus account-server and host-server values), with
 * no logic of its own.
 */
package com.valnonix.slim.im.models;

public final class AccountProvider {
    public String accountServer;
    public String hostServer;
    public String id;
}
