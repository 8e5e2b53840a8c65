/*
 * Exposes team, group, conversation, message and mail-folder searches to the UI, plus group join
 * and leave calls. Most methods pass straight through to the shared TeamSession and switch
 * delivery to the Android main thread. Message search results are rebuilt into conversation
 * messages with inserted time-line entries before they are delivered. Mail-folder search runs
 * locally against the default mailbox, which is resolved once when the view model is built.
 */
package com.valnonix.slim.im.viewmodels.search;

import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.common.models.mail.FolderProfile;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessages;
import com.valnonix.slim.im.viewmodels.ReactiveViewModel;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.LinkedList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class SearchViewModel extends ReactiveViewModel {
    protected final TeamSession teamSession;
    protected final Mailbox mailbox;

    /**
     * Scope values passed to TeamSession.searchGroups to pick all groups, joined groups or
     * unjoined groups.
     */
    private static final String SEARCH_ALL_GROUP = "all";
    private static final String SEARCH_JOIN_GROUP = "join";
    private static final String SEARCH_UNJOIN_GROUP = "unjoin";

    public SearchViewModel(TeamSession teamSession) {
        this.teamSession = teamSession;
        // The mailbox is resolved only here and kept in a final field, so a later change of
        // default mailbox is not picked up by this instance.
        mailbox = getMailbox();
    }

    private Mailbox getMailbox() {
        MailboxProfile defaultMailbox = teamSession.getDefaultMailbox();
        // With no default mailbox the field stays null, and searchMailFolders then returns an
        // empty result instead of querying.
        if (defaultMailbox == null) {
            return null;
        }
        MailboxManager manager = MailboxManager.getInstance();
        return manager.getMailboxByName(defaultMailbox.address);
    }

    /**
     * Unlike the search methods, join and leave add no observeOn, so they emit on whatever thread
     * TeamSession uses.
     */
    public Observable<GroupProfile> leaveGroup(GroupProfile groupProfile) {
        return teamSession.leaveGroup(groupProfile);
    }

    public Observable<GroupProfile> joinGroup(GroupProfile groupProfile) {
        return teamSession.joinGroup(groupProfile);
    }

    public Observable<SearchResult<ConversationProfile>> searchTeamMembers(String searchKey, int page, int count) {
        return teamSession.searchTeamMembers(searchKey, page, count).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SearchResult<ConversationProfile>> searchGroupMembers(String searchKey, int page, int count, long groupId, boolean isChannel) {
        return teamSession.searchGroupMembers(searchKey, page, count, groupId, isChannel).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SearchResult<ConversationMessage>> searchTeamMessages(String searchKey, int page, int count) {
        // The conversion in map runs before observeOn, so combining messages happens on the
        // upstream thread and only the finished result reaches the main thread.
        return teamSession.searchMessages(searchKey, page, count).map(
                messageSearchResult -> {
                    SearchResult<ConversationMessage> conversationMessageSearchResult = new SearchResult<>();
                    conversationMessageSearchResult.total = messageSearchResult.total;
                    conversationMessageSearchResult.items = combineConversationMessages(null, ImmutableList.copyOf(messageSearchResult.items));
                    return conversationMessageSearchResult;
                }
        ).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds display items by walking the messages from last to first and pushing each to the
     * front, so output keeps input order. For [A, B, C] it handles C, then B with a possible time
     * line from (C, B), then A with one from (B, A), giving [A, D2, B, D1, C].
     */
    ImmutableList<ConversationMessage> combineConversationMessages(ConversationMessage lastMessage, ImmutableList<Message> messages) {
        LinkedList<ConversationMessage> formattedMessages = Lists.newLinkedList();
        ConversationMessage preMsg = lastMessage;
        for (Message msg : messages.reverse()) {
            ConversationMessage newMsg = ConversationMessages.fromMessage(teamSession, msg);
            // 加入时间日期样式
            if (preMsg != lastMessage) {
                ConversationMessage dateMsg = ConversationMessages.tryAddTimeLine(preMsg, newMsg, true);
                if (dateMsg != null) {
                    formattedMessages.addFirst(dateMsg);
                }
            }
            formattedMessages.addFirst(newMsg);
            preMsg = newMsg;
        }

        return ImmutableList.copyOf(formattedMessages);
    }

    public Observable<SearchResult<ConversationProfile>> searchAllGroups(String searchKey, int page, int count) {
        return teamSession.searchGroups(searchKey, page, count, SEARCH_ALL_GROUP).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SearchResult<ConversationProfile>> searchJoinedGroups(String searchKey, int page, int count) {
        return teamSession.searchGroups(searchKey, page, count, SEARCH_JOIN_GROUP).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SearchResult<ConversationProfile>> searchUnJoinedGroups(String searchKey, int page, int count) {
        return teamSession.searchGroups(searchKey, page, count, SEARCH_UNJOIN_GROUP).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SearchResult<ConversationInfo>> searchConversations(String searchKey, int page, int count) {
        return teamSession.searchConversations(searchKey, page, count).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SearchResult<FolderProfile>> searchMailFolders(String searchKey, int page, int count) {
        // Returns a freshly built, unfilled SearchResult so callers still get one emission.
        if (mailbox == null) {
            return Observable.just(new SearchResult<>());
        }
        // An empty key keeps every folder; otherwise the match is a case-sensitive substring test
        // on the folder name.
        return Observable.from(mailbox.getFolders(false))
                .filter(folder -> searchKey.isEmpty() || folder.getName().contains(searchKey))
                .map(folder -> {
                    FolderProfile profile = new FolderProfile();
                    profile.id = folder.getClientId();
                    profile.name = folder.getName();
                    return profile;
                })
                .toList()
                .map(folderProfiles -> {
                    SearchResult<FolderProfile> searchResult = new SearchResult<>();
                    searchResult.items = folderProfiles;
                    // The total is the size of the whole filtered list, collected by toList once
                    // the folder stream ends.
                    searchResult.total = folderProfiles.size();
                    return searchResult;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {

    }
}
