/*
 * Turns a raw Message into an Observable that emits a ConversationMessage, using TeamSession as
 * the only source of user and group data. Messages without a sender are wrapped at once. All
 * others pass in a fixed order through an invitee lookup, a mention lookup, a sender lookup that
 * builds the ConversationMessage, and a step that attaches sub groups. The invitee and mention
 * steps fetch records but pass the same Message on unchanged. A failed invitee or sub-group lookup
 * is logged and the message still flows on, but a failed sender lookup emits nothing.
 */
package com.valnonix.slim.im.models;

import android.text.TextUtils;

import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.common.models.message.MessageType;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.widgets.edit.entity.PatternType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Meant to be passed to flatMap, so each incoming Message becomes an Observable of at most one
 * ConversationMessage.
 */
public class MessageBuilder implements Func1<Message, Observable<ConversationMessage>> {

    final Logger logger = LoggerFactory.getLogger(MessageBuilder.class.getSimpleName());

    /**
     * Shared by every inner step for user, group and current-user lookups.
     */
    final TeamSession teamSession;

    public MessageBuilder(TeamSession teamSession) {
        this.teamSession = teamSession;
    }

    @Override
    public Observable<ConversationMessage> call(Message msg) {
        // The step order is fixed by types: the first two steps take and return Message,
        // MessageTransformer converts to ConversationMessage, and ResolveSubGroups needs a
        // ConversationMessage.
        return msg.sender == null ?
                Observable.just(new ConversationMessage(msg)) :
                Observable.just(msg)
                        .flatMap(new ResolveInvitee())
                        .flatMap(new ResolveMentions())
                        .flatMap(new MessageTransformer())
                        .flatMap(new ResolveSubGroups())
                ;
    }

    class ResolveSubGroups implements Func1<ConversationMessage, Observable<ConversationMessage>> {

        @Override
        public Observable<ConversationMessage> call(final ConversationMessage msg) {
            // A null or empty subGroups list skips the lookup and emits the message as it is.
            return msg.message.subGroups != null && msg.message.subGroups.size() > 0 ?
                    Observable.create(new Observable.OnSubscribe<ConversationMessage>() {
                        @Override
                        public void call(final Subscriber<? super ConversationMessage> subscriber) {
                            teamSession.getGroups(msg.message.subGroups)
                                    .subscribe((groups) -> {
                                        // The isUnsubscribed check keeps results from reaching a
                                        // subscriber that has already left; addSubGroups changes
                                        // msg in place before it is emitted.
                                        if (!subscriber.isUnsubscribed()) {
                                            msg.addSubGroups(groups);
                                            subscriber.onNext(msg);
                                            subscriber.onCompleted();
                                        }
                                    }, (err) -> {
                                        logger.error("error when resolve sub groups", err);
                                        // On error the message is still emitted, without sub
                                        // groups, so one failed lookup does not end the stream.
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onNext(msg);
                                            subscriber.onCompleted();
                                        }
                                    });
                        }
                    }) : Observable.just(msg);
        }
    }


    class ResolveMentions implements Func1<Message, Observable<Message>> {

        Observable<Message> processUser(final Message msg, final long id) {
            // The fetched user is discarded; map only waits for the lookup and then yields the
            // original message.
            return teamSession.getUserById(id).map(user -> msg);
        }

        Observable<Message> processGroup(final Message msg, final long id) {
            return teamSession.getGroupById(id).map(group -> msg);
        }

        @Override
        public Observable<Message> call(final Message message) {
            // File messages and messages with empty content skip mention parsing.
            if (message.type.equals(MessageType.File.value()) || TextUtils.isEmpty(message.content())) {
                return Observable.just(message);
            }

            final Matcher matcher = PatternType.Mention.getFilter().matcher(message.content());
            // This find() call already moves the matcher to the first mention, so the loop below
            // can read group(1) and group(2) before it calls find() again.
            if (!matcher.find()) {
                return Observable.just(message);
            } else {
                return Observable.just(message)
                        .flatMap(msg -> {
                            final List<Observable<Message>> observables = new ArrayList<>();
                            boolean hasNext = true;
                            while (hasNext) {
                                String type = matcher.group(1);
                                long id = Long.parseLong(matcher.group(2));
                                // Group 1 holds the tag and group 2 the id. "#group" and "@group"
                                // both resolve a group, "@user" resolves a user, and any other tag
                                // adds no lookup.
                                switch (type) {
                                    case "#group":
                                        observables.add(processGroup(message, id));
                                        break;
                                    case "@group":
                                        observables.add(processGroup(message, id));
                                        break;
                                    case "@user":
                                        observables.add(processUser(message, id));
                                        break;
                                }

                                hasNext = matcher.find();
                            }

                            // reduce seeded with message ignores every emitted value, so the
                            // result is one emission of the original message after all merged
                            // lookups finish. If no lookup was added, merge completes at once and
                            // the seed is emitted.
                            return Observable.merge(observables)
                                    .reduce(message, (message1, message2) -> message1);
                        });
            }
        }
    }

    class ResolveInvitee implements Func1<Message, Observable<Message>> {

        @Override
        public Observable<Message> call(final Message msg) {
            // Only InviteJoin notifications carry an invitee id in their content; all other types
            // pass straight through.
            if (!msg.type.equals(NotificationType.InviteJoin.value())) {
                return Observable.just(msg);
            }

            // Content that is not all digits passes through without a lookup.
            if (!TextUtils.isDigitsOnly(msg.content())) {
                return Observable.just(msg);
            }

            return Observable.create(new Observable.OnSubscribe<Message>() {
                @Override
                public void call(final Subscriber<? super Message> subscriber) {

                    // For example, content "42" looks up user 42; the returned user is not used,
                    // and the same message is emitted.
                    teamSession.getUserById(Long.valueOf(msg.content()))
                            .subscribe((invitee) -> {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(msg);
                                    subscriber.onCompleted();
                                }
                            }, (err) -> {
                                logger.error("error when resolve invitees", err);
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(msg);
                                    subscriber.onCompleted();
                                }
                            });

                }
            });
        }
    }

    class MessageTransformer implements Func1<Message, Observable<ConversationMessage>> {

        @Override
        public Observable<ConversationMessage> call(final Message message) {
            return Observable.create(new Observable.OnSubscribe<ConversationMessage>() {
                @Override
                public void call(final rx.Subscriber<? super ConversationMessage> subscriber) {
                    // sender is not null here, because call() sends messages without a sender down
                    // the direct path.
                    teamSession.getUserById(message.sender)
                            .subscribe(sender -> {
                                if (!subscriber.isUnsubscribed()) {
                                    final ConversationMessage conversationMessage =
                                            new ConversationMessage(sender, message);

                                    // Compares the current user's id with the resolved sender's id
                                    // to flag the message as one this user sent.
                                    if (teamSession.getCurrentUser().id == sender.id) {
                                        conversationMessage.setIsSentByMe(true);
                                    }

                                    subscriber.onNext(conversationMessage);
                                    subscriber.onCompleted();
                                }
                            }, err -> {
                                logger.error("error when do message transformer", err);
                                // Completing without onNext makes the flatMap emit nothing for
                                // this message, so it is dropped from the output.
                                subscriber.onCompleted();
                            });
                }
            });
        }
    }

}
