package com.valnonix.slim.im.core;

import com.valnonix.slim.common.models.UnreadStatus;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Publishes the unread status changes of a session's conversations. Hot: a subscriber sees only
 * the changes emitted after it subscribes.
 */
class UnreadStatusManager {
    // Serialized, because conversations emit from their channel threads and from request replies.
    private final Subject<UnreadStatus, UnreadStatus> unreadStatusSubject =
            PublishSubject.<UnreadStatus>create().toSerialized();

    Observable<UnreadStatus> unreadStatusChange() {
        return unreadStatusSubject;
    }

    void emitUnreadStatus(UnreadStatus unreadStatus) {
        unreadStatusSubject.onNext(unreadStatus);
    }
}
