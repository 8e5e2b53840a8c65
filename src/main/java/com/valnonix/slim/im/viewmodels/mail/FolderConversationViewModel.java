/*
 * Adapts a team's folder session to the conversation-manager view model, turning folder
 * conversations into SlimBoxItem rows and folder notifications into mail update parameters.
 * subscribe waits for the folder session to wake up, then loads the recent conversations and
 * pushes each resulting list into a subject that getConversation exposes. UI observers therefore
 * see lists only after subscribe has run and the session has opened. Click events are relayed
 * through a subject of single-event observables, which onEventReceived flattens with switchOnNext.
 */
package com.valnonix.slim.im.viewmodels.mail;

import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.FolderSession;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.SlimBoxItem;
import com.valnonix.slim.im.viewmodels.ConversationMgrViewModel;
import com.valnonix.slim.im.viewmodels.ReactiveViewModel;
import com.valnonix.slim.im.viewmodels.UpdateParams;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.android.view.OnClickEvent;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class FolderConversationViewModel extends ReactiveViewModel implements ConversationMgrViewModel {
    private static final Logger logger = LoggerFactory.getLogger("FolderConversationViewModel");

    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * As a PublishSubject it does not replay, so a list pushed before an observer subscribes to
     * getConversation is lost to that observer.
     */
    private final PublishSubject<List<SlimBoxItem>> messageSubject = PublishSubject.create();
    /**
     * Each inner observable is a just() that emits one event and completes, so switchOnNext passes
     * every published event on to current observers of onEventReceived and cuts nothing short.
     */
    private final PublishSubject<Observable<OnClickEvent>> actionSubject = PublishSubject.create();
    private final FolderSession folderSession;
    final TeamSession teamSession;

    public FolderConversationViewModel(TeamSession teamSession) {
        this.teamSession = teamSession;
        this.folderSession = teamSession.folderSession();
    }

    public void changeFolder(long folderId) {
        folderSession.changeFolder(folderId);
    }

    @Override
    public Observable<UpdateParams> getUpdate() {
        return folderSession.notificationArrive()
                .map(event -> onMailMsgArrive(event));
    }

    final UpdateParams onMailMsgArrive(Event event) {
        // Events from the folder session are reported as mail events.
        return new UpdateParams(UpdateParams.UpdateType.MessageArrive, Event.SOURCE_MAIL, event.targetType, event.target);
    }

    @Override
    public Observable<List<SlimBoxItem>> getConversation() {
        return messageSubject;
    }

    @Override
    public Observable<SlimBoxItem> conversationActive() {
        // Each emitted collection is flattened, so observers get one SlimBoxItem per active
        // conversation rather than one list per emission.
        return folderSession.conversationsActive()
                .flatMap(conversations -> Observable.from(conversations))
                .map(conversation -> new SlimBoxItem(teamSession, conversation));
    }


    @Override
    public void publishEvent(OnClickEvent event) {
        actionSubject.onNext(Observable.just(event));
    }

    @Override
    public Observable<OnClickEvent> onEventReceived() {
        return Observable.switchOnNext(actionSubject);
    }

    // Wraps each conversation of a list into a SlimBoxItem
    private final Observable.Transformer<List<Conversation>, List<SlimBoxItem>> slimBoxMessageTransformer =
            new Observable.Transformer<List<Conversation>, List<SlimBoxItem>>() {
                @Override
                public Observable<List<SlimBoxItem>> call(Observable<List<Conversation>> listObservable) {
                    // toList emits only when the upstream completes, and it merges every list
                    // emitted before then: lists of 3 and 2 conversations give one list of 5. An
                    // upstream that never completes yields no list at all.
                    return listObservable.flatMap(list -> Observable.from(list))
                            .map(conversation -> new SlimBoxItem(teamSession, conversation)).toList();
                }
            };

    @Override
    public Observable<List<SlimBoxItem>> loadMoreConversation() {
        return folderSession.loadMoreConversations().compose(slimBoxMessageTransformer);
    }

    @Override
    public Observable<List<SlimBoxItem>> loadRecentConversations() {
        return folderSession.getRecentConversations().compose(slimBoxMessageTransformer);
    }

    @Override
    public void subscribe() {
        compositeSubscription.add(folderSession.wakeup()
                .subscribe(session -> onFolderSessionOpen(session)));
    }

    protected void onFolderSessionOpen(FolderSession folderSession) {
        // Only onNext is passed on to the subject, so it stays open for later loads.
        compositeSubscription.add(loadRecentConversations().subscribe(messageSubject::onNext,
                throwable -> logger.error("loadRecentConversations failed", throwable)));
    }

    @Override
    public void unSubscribe() {
        // clear unsubscribes everything added so far but, unlike unsubscribe, leaves the composite
        // usable, so a later subscribe call can add to it again.
        compositeSubscription.clear();
    }
}
