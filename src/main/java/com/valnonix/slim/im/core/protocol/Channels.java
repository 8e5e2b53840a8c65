/*
 * Picks the channel implementation by payload type: JsonNode yields an IM channel using the host,
 * and any other type yields a mail channel without it.
 */
package com.valnonix.slim.im.core.protocol;

import com.fasterxml.jackson.databind.JsonNode;

final class Channels {

	/**
	 * Throws so even reflective instantiation fails.
	 */
	private Channels() {
		throw new IllegalStateException("no instances");
	}

	static <T> Channel create(Class<T> type, Host host, long appId, long dataSourceId, String aliasName) {
		if (type == JsonNode.class) {
			return new IMChannel(host, appId, dataSourceId, aliasName);
		} else {
			return new MailChannel(appId, dataSourceId, aliasName);
		}
	}

}
