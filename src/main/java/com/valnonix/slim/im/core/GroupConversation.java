/*
 * Group flavour of a conversation: it answers mention queries through the base message fetch with
 * the GetMentions command, wakes up by emitting itself with no round trip, and maps its group
 * profile to a pin target type.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.helpers.MessageRetrievalCallback;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.im.core.protocol.Channel;
import com.google.common.collect.ImmutableMap;

import rx.Observable;

class GroupConversation extends ConversationBase {

  public GroupConversation(MessageSession messageSession,
                           ConversationInfo convInfo,
                           Channel<JsonNode> messageChannel) {
    super(messageSession, convInfo, messageChannel);
  }

  @Override
  public Observable<MessageRetrievalCallback> getMentions(long lastMsgId, int count) {
    // The first argument is fixed at -1L; only the last message id and the count vary per call.
    return getMessagesInternal(-1L, lastMsgId, count, CommandType.GetMentions);
  }

  @Override
  protected Observable<ConversationBase> createWakeupObservable() {
    return Observable.just(this);
  }

  @Override
  protected ImmutableMap<String, Object> createWakeupData() {
    return null;
  }

  @Override
  public PinableTargetType getTargetType() {
    // Assumes the profile is a GroupProfile; any other profile type throws ClassCastException
    // here.
    final GroupProfile group = (GroupProfile)getProfile();
    // Premier is checked first, so a group that is both premier and public maps to Premier; only a
    // non-premier public group maps to Channel.
    return group.isPremier() ? PinableTargetType.Premier :
        group.isPublic() ? PinableTargetType.Channel : PinableTargetType.Group;
  }
}
