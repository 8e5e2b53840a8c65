/*
 * Event from the mail source that carries an optional mailbox and server notification; the shorter
 * constructors leave these null.
 */
package com.valnonix.slim.im.core.models;

import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

public class MailEvent extends Event {

	public final Mailbox mailbox;
	public final ObjectNotification notification;

	public MailEvent() {
		this(null);
	}

	public MailEvent(Mailbox mailbox) {
		this(mailbox, null);
	}

	public MailEvent(Mailbox mailbox, ObjectNotification notification) {
		this.mailbox = mailbox;
		this.notification = notification;
		type = "";
	}

	/**
	 * Reads through the notification, so only call this on events built with one.
	 */
	public int getCommandType() {
		return this.notification.getCommandType();
	}

	public int getType() {
		return this.notification.getType();
	}

	@Override
	public int sourceType() {
		return SOURCE_MAIL;
	}
}
