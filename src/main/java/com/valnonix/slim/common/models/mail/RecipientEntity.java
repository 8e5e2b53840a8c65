/*
 * An immutable pair of a recipient's email address and display name, both set once in the
 * constructor.
 */
package com.valnonix.slim.common.models.mail;

public class RecipientEntity {
    public final String email;
    public final String displayName;

    public RecipientEntity(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

}
