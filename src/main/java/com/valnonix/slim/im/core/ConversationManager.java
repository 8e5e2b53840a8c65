/*
 * Declares the source of Conversation objects: lookup by ConversationInfo or by id and target
 * type, a recent list with further pages from loadMoreConversations, and Observables for
 * unread-status changes and active conversations. Through Pushable it also takes pushed Event
 * values.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.im.core.models.Pushable;

import java.util.List;

import rx.Observable;

public interface ConversationManager extends Pushable<Event> {

    Observable<Conversation> getConversation(ConversationInfo conversationInfo);

    Observable<Conversation> getConversation(long id, PinableTargetType pinableTargetType);

    Observable<List<Conversation>> getRecentConversations();

    Observable<List<Conversation>> loadMoreConversations();
    
    Observable<UnreadStatus> unreadStatusChange();

    boolean isAlive();

    Observable<List<Conversation>> conversationsActive();

}
