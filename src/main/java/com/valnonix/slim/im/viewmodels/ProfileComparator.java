/*
 * Orders conversation profiles by sortKey ignoring case, placing null keys after all others; two
 * null keys compare equal.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.im.ConversationProfile;

import java.util.Comparator;

public class ProfileComparator implements Comparator<ConversationProfile> {
    @Override
    public int compare(ConversationProfile lhs, ConversationProfile rhs) {
        int comparison = -1;
        if (lhs.sortKey == null) {
            comparison = rhs.sortKey == null ? 0 : 1;
        } else if (rhs.sortKey == null) {
            comparison = -1;
        } else {
            // For "alice" and "Bob" this is negative, so alice comes first.
            comparison = lhs.sortKey.compareToIgnoreCase(rhs.sortKey);
        }
        return comparison;
    }
}
