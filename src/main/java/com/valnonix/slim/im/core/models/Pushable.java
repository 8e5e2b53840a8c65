/*
 * Notification source: values of type T are pushed in and observed.
 */
package com.valnonix.slim.im.core.models;

import rx.Observable;

public interface Pushable<T> {

	Observable<T> notificationArrive();

	void pushNotification(T t);

}
