/*
 * Carries one resolved mention from the transformer to the span renderer: its kind, id, display
 * text and a profile that may be null. toString returns only the display text.
 */
package com.valnonix.slim.widgets.renderers;

import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.widgets.edit.entity.CommandType;

public class MentionContext {
    final CommandType commandType;
    final long id;
    final String replacement;
    final ConversationProfile profile;

    public MentionContext(CommandType commandType, long id, String replacement, ConversationProfile profile) {
        this.commandType = commandType;
        this.id = id;
        this.replacement = replacement;
        this.profile = profile;
    }

    @Override
    public String toString() {
        return replacement;
    }
}
