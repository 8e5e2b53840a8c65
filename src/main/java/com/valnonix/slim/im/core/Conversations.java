package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.im.core.protocol.Channel;

import java.lang.reflect.Constructor;

class Conversations {

  static <T extends ConversationBase> T instantiateConversation(
      String typeName, MessageSession session, ConversationInfo info, Channel<JsonNode> channel) throws Exception {
    // typeName is a simple class name inside com.valnonix.slim.im.core. The class needs a public
    // (MessageSession, ConversationInfo, Channel) constructor, or getConstructor throws
    // NoSuchMethodException.
    final Class<?> clazz = Class.forName("com.valnonix.slim.im.core." + typeName);
    final Constructor<?> constructor = clazz.getConstructor(MessageSession.class, ConversationInfo.class, Channel.class);
    // The cast to T is unchecked, so a class that is not the caller's expected type fails where
    // the result is used.
    return (T)clazz.cast(constructor.newInstance(session, info, channel));
  }

}
