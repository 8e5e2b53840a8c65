/*
 * Declares what the conversation manager screen's view model offers: streams for the active item,
 * conversation lists and updates, a way to publish click events and a stream of received ones, and
 * subscribe and unSubscribe hooks.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.im.models.SlimBoxItem;

import java.util.List;

import rx.Observable;
import rx.android.view.OnClickEvent;

public interface ConversationMgrViewModel {

  Observable<SlimBoxItem> conversationActive();

  Observable<List<SlimBoxItem>> getConversation();

  Observable<List<SlimBoxItem>> loadMoreConversation();

  Observable<List<SlimBoxItem>> loadRecentConversations();

  Observable<UpdateParams> getUpdate();

  void publishEvent(OnClickEvent onClickEvent);

  // event receiver
  Observable<OnClickEvent> onEventReceived();

  // subscribe
  void subscribe();

  void unSubscribe();
}
