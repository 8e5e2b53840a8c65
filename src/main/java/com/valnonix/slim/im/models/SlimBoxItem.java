/*
 * Wraps a Pinable conversation record and forwards every Pinable getter to it, adding a lazily
 * built ConversationMessage for the conversation's last message. The built message is cached and
 * reused while the last message id stays the same, so repeated subscriptions skip the builder. Two
 * items are equal when their target type and target id match, and they sort newest last message
 * first.
 */
package com.valnonix.slim.im.models;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.TeamSession;
import com.google.common.collect.ComparisonChain;

import rx.Observable;

public class SlimBoxItem implements Comparable<SlimBoxItem>, Pinable {

  /**
   * Source of every Pinable value; the item keeps no copies, so results follow whatever this
   * object returns.
   */
  private final Pinable conversationInfo;

  /**
   * Cache written by the builder stream and reused while its id matches the current last message
   * id.
   */
  private ConversationMessage lastConversationMessage;

  /**
   * Null for items made with the one-argument constructor, which have no TeamSession.
   */
  private final MessageBuilder messageBuilder;

  public SlimBoxItem(TeamSession teamSession, Pinable conversationInfo) {
    this.conversationInfo =conversationInfo;
    this.messageBuilder = new MessageBuilder(teamSession);
  }

  public SlimBoxItem(Pinable conversationInfo) {
    this.conversationInfo =conversationInfo;
    this.messageBuilder = null;
  }

  @Override public String getName() {
    return conversationInfo.getName();
  }

  @Override public String getSubject() {
    return conversationInfo.getSubject();
  }

  @Override public String getSortKey() {
    return conversationInfo.getSortKey();
  }

  @Override public long getTargetId() {
    return conversationInfo.getTargetId();
  }

  @Override public long getUpdatedTime() {
    return conversationInfo.getUpdatedTime();
  }

  public long getLastMessageTimeSpan(){
     // Gives -1 when there is no last message, so such an item sorts after any item with a
     // message. For example, times 100 and -1 put the 100 item first.
     return getLastMessage()==null?-1: getLastMessage().createdTime;
  }

  @Override public Message getLastMessage() {
    return conversationInfo.getLastMessage();
  }

  public Observable<ConversationMessage> getConversationMessage(){

    // The body runs on each subscription and completes with no items when the conversation has no
    // last message.
    return Observable.create(subscriber -> {
      Message lastMessage = getLastMessage();

      if (lastMessage == null) {
        subscriber.onCompleted();
        return;
      }

      // reuse the cached conversation message while the last message is unchanged
      if(lastConversationMessage!=null && lastMessage.id == lastConversationMessage.id()){
        subscriber.onNext(lastConversationMessage);
        subscriber.onCompleted();
      }else {
        // Builds a new ConversationMessage and stores each emitted result in the cache before
        // passing it on.
        Observable.just(lastMessage)
            .flatMap(messageBuilder)
            .doOnNext(msg -> lastConversationMessage=msg)
            .subscribe(subscriber);
      }
    });

  }

  @Override public boolean isPinned() {
    return conversationInfo.isPinned();
  }

  @Override public UnreadStatus getUnreadStatus() {
    return conversationInfo.getUnreadStatus();
  }

  @Override public PinableTargetType getTargetType() {
    return conversationInfo.getTargetType();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SlimBoxItem message = (SlimBoxItem) o;
    // Name, subject, pin state and last message play no part in equality.
    return getTargetType() == message.getTargetType() && getTargetId() == message.getTargetId();
  }

  @Override public int hashCode() {
    PinableTargetType type = getTargetType();
    long id = getTargetId();
    // Uses the same two fields as equals, folding the long id to an int by xoring its upper and
    // lower halves.
    return 31 * (type == null ? 0 : type.hashCode()) + (int) (id ^ (id >>> 32));
  }

  public static final int ID_SPECIAL_LOAD_MORE = -999;

  // newest last message first
  @Override public int compareTo(SlimBoxItem another) {
    // The arguments are swapped, so the larger time wins: an item at 200 comes before one at 100.
    // Ties fall back to the reversed natural order of the target type.
    return ComparisonChain.start()
        .compare(another.getLastMessageTimeSpan(), getLastMessageTimeSpan())
        .compare(another.getTargetType(), getTargetType())
        .result();
  }

}
