package com.valnonix.slim.im.models;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;

public class ConversationContexts {
    /**
     * Target id -1 marks a "more" placeholder entry, not a real target.
     */
    private static final long SECTION_YUMMY_MORE = -1;

    public static ConversationContext create(String sourceName, long targetId,
                                             PinableTargetType targetType) {
        return new ConversationContext(sourceName, targetId, targetType);
    }

    public static ConversationContext create(long targetId, PinableTargetType targetType) {
        return create(null, targetId, targetType);
    }

    public static ConversationContext create(Pinable pinableItem) {
        return create(null, pinableItem);
    }

    public static ConversationContext create(String sourceName, Pinable pinableItem) {
        return new ConversationContext(sourceName,pinableItem);
    }

    public static ConversationContext yummyMore(String sourceName, PinableTargetType targetType) {
        return new ConversationContext(sourceName, SECTION_YUMMY_MORE, targetType);
    }

    /**
     * Any context whose target id is -1 counts, however it was created.
     */
    public static boolean isYummyMore(ConversationContext context) {
        return context.getTargetId() == SECTION_YUMMY_MORE;
    }
}
