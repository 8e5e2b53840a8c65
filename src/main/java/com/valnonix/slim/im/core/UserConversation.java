package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.helpers.MessageRetrievalCallback;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.im.core.protocol.Channel;
import com.google.common.collect.ImmutableMap;

import rx.Observable;

/**
 * A direct conversation with one team member; its target id is the peer's user id. MessageSession
 * creates it by name for user profiles.
 */
class UserConversation extends ConversationBase {

  public UserConversation(MessageSession messageSession,
                          ConversationInfo convInfo,
                          Channel<JsonNode> messageChannel) {
    super(messageSession, convInfo, messageChannel);
  }

  @Override
  public Observable<MessageRetrievalCallback> getMentions(long lastMsgId, int count) {
    return getMessagesInternal(-1L, lastMsgId, count, CommandType.GetMentions);
  }

  @Override
  protected Observable<ConversationBase> createWakeupObservable() {
    // Like a group, it wakes with no server round trip.
    return Observable.just(this);
  }

  @Override
  protected ImmutableMap<String, Object> createWakeupData() {
    return null;
  }

  @Override
  public PinableTargetType getTargetType() {
    return PinableTargetType.User;
  }
}
