package com.valnonix.slim.im.core;

import rx.Observable;

/**
 * Lifecycle: wakeup opens or reopens, close marks the session Closed, and dispose also releases
 * its resources.
 */
public interface Session<T> {
  /**
   * Wakeup session, it may go through re-establishing connection to Host.
   * @return Observable
   */
  Observable<T> wakeup();

  /**
   * close session, then session status will be Closed
   */
  void close();

  /**
   * dispose session to kill all resources
   */
  void dispose();
}
