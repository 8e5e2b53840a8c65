package com.valnonix.slim.common.models.mail;

/**
 * A mail folder as shown in search results: its client id and name.
 */
public class FolderProfile {
    public long id;
    public String name;

    public FolderProfile() {
    }

    public String getName() {
        return name;
    }
}
