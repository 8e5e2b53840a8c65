/*
 * Holds one conversation message that carries a file and exposes its review action and download
 * token. reviewFile pushes the message's file into a BehaviorSubject, and reviewFileObservable
 * flattens the latest push, so a subscriber that arrives after the tap still receives it.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class FileDetailViewModel extends ReactiveViewModel {

    private final TeamSession teamSession;

    private final BehaviorSubject<Observable<FileMessage>> actionSubject = BehaviorSubject.create();

    public final ConversationMessage message;

    public FileDetailViewModel(TeamSession teamSession, ConversationMessage message) {
        super();
        this.teamSession = teamSession;
        this.message = message;
    }
    public void reviewFile() { actionSubject.onNext(Observable.just(message.message.asFile())); }

    public Observable<FileMessage> reviewFileObservable() {
        return Observable.switchOnNext(actionSubject);
    }

    /**
     * Asks the team session's file downloader for a token for this message's file.
     */
    public Observable<String> getDownloadToken() {
        return teamSession.fileManager().downloader().message(message.message.asFile()).getToken();
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {
        actionSubject.onCompleted();
    }
}
