package com.valnonix.slim.mail;

import android.database.DataSetObserver;

/**
 * Object that stores ContactInfo. This data reflects the state of the provider backing the object
 * and thus is only valid as long as it remains open.
 */
public interface ContactInfoSource {

    /**
     * Looks up the stored contact info for one email address.
     */
    ContactInfo getContactInfo(String email);

    /**
     * Observers are told when the backing provider's data changes.
     */
    void registerObserver(DataSetObserver observer);

    void unregisterObserver(DataSetObserver observer);

}
