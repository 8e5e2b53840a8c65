/*
 * Connection that emits events of type T and is identified by channel id, name, app id and a
 * settable data source id. Requests send a command or method with optional data, and a mapper
 * turns each raw reply into R.
 */
package com.valnonix.slim.im.core.protocol;

import com.valnonix.slim.common.models.Valuable;

import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

public interface Channel<T> {

	/**
	 * open the connection
	 */
	void open();

	/**
	 * response ack
	 */
	void sendAck();

	/**
	 * close the connection
	 */
	void close();

	void dispose();

	boolean isAlive();

	Observable<T> getEvent();

	String getChannelId();

	String getName();

	long getAppId();

	long getDataSourceId();

    /**
     * The data source id is the only identifier that can be changed through this interface.
     */
    void setDataSourceId(long dataSourceId);

	<R> Observable<R> request(Valuable command,
							  Map<String, Object> data,
							  Func1<? super T, ? extends R> mapper);

	<R> Observable<R> request(String method,
							  Map<String, Object> data,
							  Func1<? super T, ? extends R> mapper);

	<R> Observable<R> request(Valuable command,
							  Func1<? super T, ? extends R> mapper);

}
