/*
 * Decides section and Premier ordering in compare and hands ties between two non-Premier entries
 * of one section to compareSortKey.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.im.models.ConversationContext;

import java.util.Comparator;

/**
 * Orders by ascending sectionType, the drawer's order. For example, a section of 1 sorts before 2.
 * Within one section, Premier targets come first, then entries by sort key.
 */
public class SectionComparator implements Comparator<ConversationContext> {

    @Override
    public int compare(ConversationContext lhs, ConversationContext rhs) {

        // The default -1 stands when lhs is in a lower section, or when both share a section and
        // only lhs is Premier.
        int c = -1;
        if (lhs.sectionType == rhs.sectionType) {
            if (lhs.getTargetType() != PinableTargetType.Premier && rhs.getTargetType() != PinableTargetType.Premier) {
                c = compareSortKey(lhs, rhs);
            } else if (lhs.getTargetType() != PinableTargetType.Premier){
                c = 1;
            } else if (rhs.getTargetType() == PinableTargetType.Premier) {
                // Two Premier entries in one section compare equal, whatever their sort keys.
                c = 0;
            }
        } else if (lhs.sectionType > rhs.sectionType) {
            c = 1;
        }
        return c;
    }

    private int compareSortKey(ConversationContext lhs, ConversationContext rhs) {

        int c = -1;
        // A null lhs key sorts after the other entry; for keys "news" and "Alerts" the result is
        // positive, placing Alerts first.
        if (lhs.getSortKey() == null) {
            c = 1;
        } else if (rhs.getSortKey() == null) {
            c = -1;
        }
        else {

            c = lhs.getSortKey().compareToIgnoreCase(rhs.getSortKey());
        }
        return c;
    }

}
