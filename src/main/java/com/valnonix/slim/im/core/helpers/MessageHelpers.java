/*
 * Builds a paged message-history request and sends it over a JSON channel. The request is the
 * caller's data plus a last message id and a count. Each reply is wrapped in a callback that reads
 * the more-pages flag and the message list from that reply.
 */
package com.valnonix.slim.im.core.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.helpers.MessageRetrievalCallback;
import com.valnonix.slim.common.models.Valuable;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.protocol.Channel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import rx.Observable;

public class MessageHelpers {

	/**
	 * The count must be positive, or checkArgument throws IllegalArgumentException before any
	 * request is sent; data may be null.
	 */
	public static Observable<MessageRetrievalCallback> getMessages(Channel<JsonNode> channel,
																   ImmutableMap<String, Object> data,
																   ObjectMapper objectMapper,
																   long lastMsgId,
																   int count,
																   Valuable method) {
		Preconditions.checkArgument(count > 0);
		ImmutableMap.Builder<String, Object> reqBuilder = ImmutableMap.builder();
		if (data != null) {
			reqBuilder.putAll(data);
		}
		// These keys are added after the caller's data, so if data already holds "last_msg_id" or
		// "count", build() throws on the duplicate key.
		reqBuilder.put("last_msg_id", lastMsgId);
		reqBuilder.put("count", count);
		return channel.request(method.value(),
				reqBuilder.build(),
				res -> new MessageRetrievalCallback() {
					@Override
					public boolean hasMore() {
						return res.get("has_more").asBoolean();
					}

					@Override
					public ImmutableList<Message> messages() {
						return objectMapper.convertValue(res.get("messages"),
								objectMapper.getTypeFactory()
										.constructCollectionType(ImmutableList.class, Message.class));
					}
				});
	}

}
