/*
 * Event whose source is reported as instant messaging.
 */
package com.valnonix.slim.im.core.models;

import com.valnonix.slim.common.models.im.Event;

public class IMEvent extends Event {
	@Override
	public int sourceType() {
		return SOURCE_IM;
	}
}
