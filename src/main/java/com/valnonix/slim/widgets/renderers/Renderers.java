/*
 * Holds shared single instances of the mention transformer and the keyword and invitee renderers,
 * so setter calls on them affect every caller.
 */
package com.valnonix.slim.widgets.renderers;

import com.valnonix.slim.widgets.edit.transformer.MentionTransformer;

public class Renderers {
    public static final MentionTransformer MENTION_TRANSFORMER = new MentionTransformer();

    public static final KeywordRenderer KEYWORD = new KeywordRenderer();

    public static final InviteeSpanRenderer INVITEE = new InviteeSpanRenderer();

}
