/*
 * Drives a chat conversation screen: it loads the first page of messages, streams new and updated
 * ones, sends text, comments and files, runs message actions, and suggests mention items while the
 * user types. Raw messages from the conversation and team session become display messages through
 * the shared message builder and the inherited transformer. View requests such as picking a file
 * or opening a bottom sheet go through subjects that hold observables, and each is flattened with
 * switchOnNext so that only the latest request is followed. subscribe() wires the typed-text
 * pipeline into the command-item subject, and unSubscribe() clears that wiring and completes the
 * view-request subjects.
 */
package com.valnonix.slim.im.viewmodels.message;

import android.util.Log;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.file.ProgressCallback;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.message.DraftMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessages;
import com.valnonix.slim.im.models.MessageBuilder;
import com.valnonix.slim.im.viewmodels.TeamAdminViewModel;
import com.valnonix.slim.widgets.edit.entity.CommandItem;
import com.valnonix.slim.widgets.edit.entity.CommandType;
import com.valnonix.slim.widgets.edit.entity.GroupMentionItem;
import com.valnonix.slim.widgets.edit.entity.MentionAllItem;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.edit.entity.UserMentionItem;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class ConversationViewModel extends MessageViewModel {
    /**
     * Each subject holds the latest request observable. Being a BehaviorSubject, it replays that
     * request to a screen that subscribes after the request was made.
     */
    private final BehaviorSubject<Observable<ConversationMessage>> viewFileDetailSubject = BehaviorSubject.create();
    private final BehaviorSubject<Observable<?>> chooseFileSubject = BehaviorSubject.create();
    private final BehaviorSubject<Observable<ConversationMessage>> bottomSheetSubject = BehaviorSubject.create();

    /**
     * Receives the text-change stream of the input box; switchOnNext in subscribe() drops the
     * previous stream when a new one is set.
     */
    private final PublishSubject<Observable<String>> searchString = PublishSubject.create();
    private final BehaviorSubject<List<CommandItem>> commandItems = BehaviorSubject.create();

    /**
     * Shared marker emitted on each file-pick request; its value carries no data, only the fact
     * that a pick was asked for.
     */
    private final Object action = new Object();

    /**
     * Holds the mention-search subscription from subscribe() so that unSubscribe() can cancel it.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private final MessageBuilder messageBuilder;

    public ConversationViewModel(final TeamSession teamSession, final Conversation conversation) {
        super(teamSession, conversation);

        messageBuilder = new MessageBuilder(teamSession);
    }

    MessageBuilder messageBuilder() {
        return messageBuilder;
    }

    public Observable<SessionManager.SessionStatus> sessionStatusChange() {
        // Ensure that we return to the main thread.
        return sessionStatusObservable.observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<UnreadStatus> unreadStatusChange() {
        return teamSession.conversationManager()
                .unreadStatusChange()
                .filter(unreadStatus -> unreadStatus.target == conversation.getTargetId())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void eraseReadStatus() {
        conversation.eraseUnreadStatus();
    }

    public Observable<ImmutableList<ConversationMessage>> cachedMessagesObservable() {
        ImmutableList<Message> cachedMessages = conversation.getCachedMessages();

        return retrieveMessagesWithCached(cachedMessages)
                // Run in a background thread, then switch to main thread.
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ConversationMessage> messageArrive() {
        // Each arriving raw message is expanded through the message builder before the shared
        // transformer is applied; messageUpdate below follows the same path.
        return conversation.messageArrive().flatMap(messageBuilder).compose(computeTransformer);
    }

    public Observable<ConversationMessage> messageUpdate() {
        return conversation.messageUpdate().flatMap(messageBuilder).compose(computeTransformer);
    }

    @Override
    public ConversationMessage generateMessageHint() {
        UnreadStatus unreadStatus = conversation.getUnreadStatus();

        // With no unread status, or a count of zero or less, there is no hint to show, so null is
        // returned.
        return unreadStatus == null || unreadStatus.count <= 0 ? null
                : ConversationMessages.generateMessageHint(unreadStatus);
    }

    public void sendMessage(final String content) {
        sendMessage(0L, content);
    }

    /**
     * @param commentedMsgId id of commented message, 0L if not commented
     * @param content        message content
     */
    public void sendMessage(long commentedMsgId, final String content) {
        // A commented id of 0L means a plain text message; any other value sends a comment on that
        // message.
        if (commentedMsgId == 0L) {
            conversation.sendTextMessage(content);
        } else {
            conversation.sendCommentMessage(commentedMsgId, content);
        }
    }

    public void sendMessage(final ParcelFile parcelFile) {
        conversation.sendFileMessage(parcelFile);
    }

    public Observable<ParcelFile> uploadFile(final ParcelFile file, ProgressCallback callback) {
        return conversation.uploadFile(file, callback).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<ImmutableList<ConversationMessage>> retrieveMessages(final ConversationMessage msg) {
        // Pages back 20 messages from the given message and merges them with it, keeping the
        // server's hasMore flag for the next page.
        return conversation.getHistoryMessages(msg.id(), 20)
                .map(messagePaged -> combineConversationMessages(msg, messagePaged.messages(), messagePaged.hasMore()));
    }

    private Observable<ImmutableList<ConversationMessage>> retrieveMessagesWithCached(
            final ImmutableList<Message> cachedMessages) {
        // A page is 20 messages, so 20 or more cached messages fill the first screen with no
        // remote call and are marked as having more.
        int count = cachedMessages.size();
        Observable<ImmutableList<ConversationMessage>> result;
        if (count >= 20) {
            // return cached messages directly;
            result = Observable.defer(() -> Observable.just(
                    combineConversationMessages(ConversationMessages.EMPTY_MESSAGE, cachedMessages, true)));
        } else {
            // cached messages not enough, retrieve from remote;
            final int needMore = 20 - count;
            // zero messages, retrieve from the latest message;
            final ConversationMessage firstQueryMessage = count == 0 ? ConversationMessages.EMPTY_MESSAGE : ConversationMessages.fromMessage(teamSession, cachedMessages.get(0));
            // The history query starts at the first cached message, while the display anchor is
            // the last cached one. For example, with 5 cached messages, 15 more are requested from
            // before cachedMessages.get(0), and the anchor is cachedMessages.get(4).
            final ConversationMessage firstDisplayMessage = count == 0 ? ConversationMessages.EMPTY_MESSAGE : ConversationMessages.fromMessage(teamSession, cachedMessages.get(count - 1));
            result = conversation.getHistoryMessages(firstQueryMessage.id(), needMore)
                    .map(messagePaged -> {
                        final ImmutableList.Builder<Message> messageBuilder = new ImmutableList.Builder<>();
                        // Fetched messages go ahead of the cached ones, so the combined list keeps
                        // the fetched page before the cache.
                        messageBuilder.addAll(messagePaged.messages());
                        messageBuilder.addAll(cachedMessages);
                        // If the server returned nothing, the empty message is used as the anchor
                        // instead of the last cached one.
                        return combineConversationMessages(messagePaged.messages().size() == 0 ? ConversationMessages.EMPTY_MESSAGE : firstDisplayMessage, messageBuilder.build(), messagePaged.hasMore());
                    });
        }
        return result;
    }

    public void pickFile() {
        // Only the marker is emitted; filePick() hands it to whoever is showing the picker.
        chooseFileSubject.onNext(Observable.just(action));
    }

    public Observable<?> filePick() {
        return Observable.switchOnNext(chooseFileSubject);
    }

    public Observable<ConversationMessage> deleteMessage(final ConversationMessage conversationMessage) {
        // zipWith emits the original display message once the delete emits, so callers get back
        // the item they acted on. If the delete emits nothing, nothing is emitted. The star,
        // highlight and forward methods below work the same way.
        return conversation.deleteMessage(conversationMessage.message)
                .zipWith(Observable.just(conversationMessage),
                        (aVoid, conversationMessage1) -> conversationMessage1);
    }

    public Observable<ConversationMessage> starMessage(final ConversationMessage conversationMessage) {
        return conversation.starMessage(conversationMessage.message)
                .zipWith(Observable.just(conversationMessage),
                        (aVoid, conversationMessage1) -> conversationMessage1);
    }

    public Observable<ConversationMessage> highLightMessage(final ConversationMessage conversationMessage) {
        return conversation.highLightMessage(conversationMessage.message)
                .zipWith(Observable.just(conversationMessage),
                        (aVoid, conversationMessage1) -> conversationMessage1);
    }

    public Observable<ConversationMessage> forwardMessage(final ConversationMessage conversationMessage, final Pinable forwardTo) {
        return conversation.forwardMessageToConversation(conversationMessage.message, forwardTo)
                .zipWith(Observable.just(conversationMessage),
                        (aVoid, conversationMessage1) -> conversationMessage1);
    }

    /**
     * A message with no sender is never counted as the current user's.
     */
    public boolean isMineMessage(final ConversationMessage conversationMessage) {
        // check if its's mine;
        return (conversationMessage.sender != null)
                && teamSession.getCurrentUser().id == conversationMessage.sender.id;
    }

    public void registerSendMessageListener(Conversation.SendMessageCallback callback) {
        this.conversation.registerSendMessageListener(callback);
    }

    public void unregisterSendMessageListener(Conversation.SendMessageCallback callback) {
        this.conversation.unregisterSendMessageListener(callback);
    }

    final Observable<List<CommandItem>> searchResultObservable(final String query) {
        Observable<List<CommandItem>> results;
        // Null or empty input, which includes the null that resolveKeywords returns, gives an
        // empty suggestion list instead of a search.
        if (Strings.isNullOrEmpty(query)) {
            results = Observable.just(Collections.<CommandItem>emptyList());
        } else {
            // The first character picks the command type, and the rest is the search text. For
            // example, in "@ann" the first character chooses the mention type and "ann" is
            // searched.
            final String plainQuery = query.substring(0, 1);
            final String pureQuery = query.substring(1);

            // A mention searches team members and, when the conversation is not a one-to-one chat,
            // appends a mention-all item for its group. Any other command searches groups. Each
            // branch collects its items into one list.
            results = CommandType.fromString(plainQuery) == CommandType.Mention
                    ? Observable.concat(
                    // search team members;
                    teamSession.searchTeamMembers(pureQuery, 1, 20)
                            .compose(this.sortProfiles)
                            .cast(UserProfile.class)
                            .map(userProfile -> {
                                return new UserMentionItem(userProfile);
                            }).cast(CommandItem.class),
                    // mention all;
                    conversation.getTargetType() == PinableTargetType.User ? Observable.<CommandItem>empty() : Observable.<CommandItem>just(new MentionAllItem(teamSession.getGroupByIdBlocking(conversation.getTargetId())))).toList()
                    : teamSession.searchGroups(pureQuery, 1, 20, "all")
                    .compose(this.sortProfiles).cast(GroupProfile.class)
                    .map(group -> {
                        return new GroupMentionItem(group);
                    }).cast(CommandItem.class).toList();
        }
        return results;
    }

    final String resolveKeywords(String keywords) {
        final Pattern p = PatternType.PlainMention.getFilter();

        final Matcher m = p.matcher(keywords);

        List<String> matchedGroups = Lists.newArrayList();

        MatchResult lastMatchResult = null;

        // Gathers every mention-like match, remembering where the last one ended.
        while (m.find()) {
            System.out.println(m.group());

            matchedGroups.add(m.group());

            lastMatchResult = m.toMatchResult();
        }

        // When text follows the last match, the user is no longer typing a mention, so null is
        // returned. Otherwise the last match is returned with its whitespace trimmed. This relies
        // on at least one match, which the mentionFilter step in subscribe() ensures.
        return (lastMatchResult != null && lastMatchResult.end() < keywords.length()
                ? null
                : matchedGroups.get(matchedGroups.size() - 1).trim());
    }

    /**
     * Passes the text on only if it holds at least one mention-like match, so resolveKeywords
     * never sees text without one.
     */
    final boolean mentionFilter(String keywords) {
        final Pattern p = PatternType.PlainMention.getFilter();

        final Matcher m = p.matcher(keywords);

        return m.find();
    }

    public void saveMessageAsDraft(String message) {
        this.conversation.saveDraft(message);
    }

    public DraftMessage loadDraftMessage() {
        return conversation.loadDraft();
    }

    @Override
    public void subscribe() {
        // Each text change is filtered to mention text and reduced to the mention being typed,
        // following only the latest text stream set.
        Observable<String> resolvedKeywordsObservable = Observable.switchOnNext(searchString)
                .filter(this::mentionFilter).map(this::resolveKeywords);

        // throttleLast passes at most one keyword per 500 ms. switchOnNext then drops a search
        // still running when a newer keyword arrives, so stale results are never published.
        Observable<List<CommandItem>> x = Observable.switchOnNext(resolvedKeywordsObservable.throttleLast(500, TimeUnit.MILLISECONDS).map(this::searchResultObservable));

        Subscription subscribe = x.subscribe(commandItems1 -> {
            Log.d("ConversationViewModel", "Publishing " + commandItems1.size() + " profiles from the ViewModel");
            // Results are pushed into a BehaviorSubject, so fetchCommandItems() subscribers also
            // get the latest list at once.
            commandItems.onNext(commandItems1);
        });

        compositeSubscription.add(subscribe);
    }

    public Observable<List<CommandItem>> fetchCommandItems() {
        return this.commandItems;
    }

    public void setSearchStringObservable(Observable<String> searchStringObservable) {
        // Setting a new stream replaces the previous one in the search pipeline, but only after
        // subscribe() has run. PublishSubject does not keep streams set before that.
        this.searchString.onNext(searchStringObservable);
    }

    public void showBottomSheet(ConversationMessage conversationMessage) {
        bottomSheetSubject.onNext(Observable.just(conversationMessage));
    }

    public Observable<ConversationMessage> bottomSheetShown() {
        return Observable.switchOnNext(bottomSheetSubject);
    }

    /**
     * Sorts each search page by profile name in place, then emits the profiles one at a time, so
     * callers can cast them to user or group profiles.
     */
    private Observable.Transformer<SearchResult<ConversationProfile>, ConversationProfile> sortProfiles =
            observable -> observable
                    .map(searchResult -> {
                        Collections.sort(searchResult.items, TeamAdminViewModel.PROFILE_NAME_COMPARATOR);
                        return searchResult.items;
                    })
                    .flatMap(Observable::from);

    public Observable<Pinable> pinOrUnPin() {
        Observable<Pinable> result;
        // Toggles the pin: an unpinned conversation is starred and a pinned one is unstarred. The
        // result is delivered on the main thread.
        if (!conversation.isPinned()) {
            result = teamSession.starConversation(conversation);
        } else {
            result = teamSession.unStarConversation(conversation);
        }

        return result.observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void unSubscribe() {
        // unregister;
        compositeSubscription.clear();
        // request stop
        chooseFileSubject.onCompleted();
        // Once completed, these subjects ignore later onNext calls, so view requests made after
        // this have no effect.
        viewFileDetailSubject.onCompleted();
        bottomSheetSubject.onCompleted();
    }
}
