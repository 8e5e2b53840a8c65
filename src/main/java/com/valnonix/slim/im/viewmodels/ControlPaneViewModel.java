/*
 * Backs a conversation's control pane. It holds the team session and conversation context, exposes
 * member and conversation streams from the session, and relays views passed to doAction to
 * onViewAction subscribers through a BehaviorSubject. unSubscribe completes that relay, so views
 * should subscribe to onViewAction before then.
 */
package com.valnonix.slim.im.viewmodels;

import android.view.View;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class ControlPaneViewModel extends ReactiveViewModel {

  private final ConversationContext conversationContext;
  private final TeamSession teamSession;
  /**
   * Holds the latest wrapped view, so a new subscriber to onViewAction first gets the last view
   * passed to doAction, then any later ones.
   */
  private final BehaviorSubject<Observable<View>> viewActionSubject = BehaviorSubject.create();

  public ControlPaneViewModel(TeamSession teamSession,
                              ConversationContext conversationContext) {
    this.teamSession = teamSession;
    this.conversationContext = conversationContext;
  }

  public PinableTargetType getTargetType() {
    return conversationContext.getTargetType();
  }

  public ConversationContext getConversationContext() {
    return conversationContext;
  }

  public Observable<List<UserProfile>> getMembers() {
    return teamSession.getMembersOfGroup(conversationContext);
  }

  /**
   * Results are moved to the main thread so subscribers can touch views; getMembers does no such
   * switch.
   */
  public Observable<Conversation> getProfile() {
    return teamSession.conversationManager()
        .getConversation(conversationContext.getTargetId(), conversationContext.getTargetType())
        .observeOn(AndroidSchedulers.mainThread());
  }

  public void doAction(View action) {
    viewActionSubject.onNext(Observable.just(action));
  }

  public Observable<View> onViewAction() {
    return Observable.switchOnNext(viewActionSubject);
  }

  @Override
  public void subscribe() {

  }

  @Override
  public void unSubscribe() {
    viewActionSubject.onCompleted();
  }
}
