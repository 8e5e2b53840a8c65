/*
 * Static factories for ConversationContext, plus a "more" placeholder entry that is recognised by
 * a sentinel target id.
 */
package com.valnonix.slim.im.models;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;

public class ConversationContexts {
    /**
     * Sentinel id for "more" entries; any context whose target id is -1 counts as one, whatever
     * its type.
     */
    private static final long MORE_ENTRY_TARGET_ID = -1;

    public static ConversationContext create(String sourceName, long targetId,
                                             PinableTargetType targetType) {
        return new ConversationContext(sourceName, targetId, targetType);
    }

    public static ConversationContext create(long targetId, PinableTargetType targetType) {
        // Overloads without a source name pass null.
        return create(null, targetId, targetType);
    }

    public static ConversationContext create(Pinable pinableItem) {
        return create(null, pinableItem);
    }

    public static ConversationContext create(String sourceName, Pinable pinableItem) {
        return new ConversationContext(sourceName,pinableItem);
    }

    public static ConversationContext moreEntry(String sourceName, PinableTargetType targetType) {
        return new ConversationContext(sourceName, MORE_ENTRY_TARGET_ID, targetType);
    }

    public static boolean isMoreEntry(ConversationContext context) {
        // Only the target id is compared, so the target type plays no part.
        return context.getTargetId() == MORE_ENTRY_TARGET_ID;
    }
}
