package com.valnonix.slim.im.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.cocosw.bottomsheet.BottomSheet;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.message.DraftMessage;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.models.ConversationContexts;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.models.ConversationMessages;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.ui.activities.ConversationSettingsActivity;
import com.valnonix.slim.im.ui.activities.MemberInviteActivity;
import com.valnonix.slim.im.ui.activities.ProfileCardController;
import com.valnonix.slim.im.ui.animations.ZoomViewAnimation;
import com.valnonix.slim.im.utils.MediaUtils;
import com.valnonix.slim.im.utils.ThumbnailLoader;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.FileViewerViewModel;
import com.valnonix.slim.im.viewmodels.message.ConversationViewModel;
import com.valnonix.slim.im.views.recyclerview.MessageListView;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.im.views.recyclerview.conversation.MessageAdapter;
import com.valnonix.slim.im.views.recyclerview.glide.RecyclerViewPreloader;
import com.valnonix.slim.widgets.BadgeView;
import com.valnonix.slim.widgets.MultiSwipeRefreshLayout;
import com.valnonix.slim.widgets.edit.CommentBoxView;
import com.valnonix.slim.widgets.edit.SlimEditText;
import com.google.common.collect.ImmutableList;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.view.ViewAction1;
import rx.android.view.ViewObservable;
import rx.android.widget.WidgetObservable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class ConversationMessageView extends MultiSwipeRefreshLayout implements SwipyRefreshLayout.OnRefreshListener,
        MultiSwipeRefreshLayout.CanChildScrollUpCallback, ModelViewHolder.OnItemClickListener, View.OnLongClickListener,
        Conversation.SendMessageCallback {
    public static final String ACTION_CREATE_SUB_GROUP = "action_create_sub_group";
    public static final String ACTION_FORWARD_MESSAGE = "action_forward_message";
    public static final String ACTION_VIEW_FILE = "action_view_file";

    public static final String CONVERSATION_MESSAGE_EXTRA = "conversation_message_extra";

    private final Logger logger = LoggerFactory.getLogger(ConversationMessageView.class);

    private MessageListView messageListView;
    private BadgeView messageHintView;

    private CommentBoxView commentBoxView;
    private SlimEditText messageTextView;
    private ImageButton sendMessageButton;
    private ImageButton uploadFileButton;

    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    private UnreadStatus currentReadStatus;

    private ConversationViewModel viewModel;
    private FileViewerViewModel fileViewerViewModel;

    private Observable<String> searchStringObservable;

    private boolean hasMore = true;
    private int latestMessagePosition = -1;

    private final MessageViewScrollListener messageViewScrollListener = new MessageViewScrollListener();
    private final FormattedDateBuilder dateBuilder = new FormattedDateBuilder(getContext());
    private final CompositeSubscription compositeSubscriptions = new CompositeSubscription();
    private final ZoomViewAnimation zoomViewAnimation = new ZoomViewAnimation(getContext());

    public ConversationMessageView(Context context) {
        this(context, null);
    }

    public ConversationMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Subscriber<ImmutableList<ConversationMessage>> messageSubscriber =
            new Subscriber<ImmutableList<ConversationMessage>>() {
        @Override
        public void onCompleted() {
            ConversationMessageView.this.addMessageCompleted();
            ConversationMessageView.this.setRefreshing(false);
            // Marks everything loaded from cache as already seen, so only later arrivals count
            // toward the badge.
            latestMessagePosition = adapter.getItemCount() - 1;
        }

        @Override
        public void onError(Throwable e) {
            ConversationMessageView.this.handleError(e);
            ConversationMessageView.this.setRefreshing(false);
        }

        @Override
        public void onNext(ImmutableList<ConversationMessage> o) {
            ConversationMessageView.this.addMessages(o);
        }
    };

    /**
     * Expects onFinishInflate to have run, since it uses the child views and the search observable
     * set up there. Old subscriptions are cleared first so a previous view model stops feeding
     * this view.
     */
    public void setViewModel(ConversationViewModel viewModel) {
        compositeSubscriptions.clear();
        if (this.viewModel != null) {
            this.viewModel.unregisterSendMessageListener(this);
        }

        if (viewModel != null) {
            messageListView.setViewModel(viewModel);
            viewModel.setSearchStringObservable(searchStringObservable);
            fileViewerViewModel = new FileViewerViewModel(viewModel.teamSession);
            viewModel.registerSendMessageListener(this);
            this.viewModel = viewModel;

            DraftMessage draftMessage = viewModel.loadDraftMessage();
            setupDraftMessage(draftMessage);

            setRefreshing(true);

            compositeSubscriptions.add(viewModel.cachedMessagesObservable().subscribe(
                    messageSubscriber::onNext, messageSubscriber::onError, messageSubscriber::onCompleted));
            compositeSubscriptions.add(viewModel.messageArrive().
                    subscribe(message -> ConversationMessageView.this.addMessage(message)));

            compositeSubscriptions.add(ViewObservable.clicks(sendMessageButton).
                    filter(click -> messageTextView.getText().length() > 0).
                    map(click -> {
                        String content = messageTextView.getEscapedString();
                        messageTextView.setText("");
                        return content;
                    }).
                    subscribe(content -> {
                        String trimmedContent = content.trim();
                        if (trimmedContent.length() == 0) {
                            Toast.makeText(getContext(), R.string.message_content_cannot_be_empty, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Sends as a reply to the message bound in the comment box, then
                            // closes the box.
                            viewModel.sendMessage(commentBoxView.getAssociatedMsgId(), trimmedContent);
                            commentBoxView.dismiss();
                        }
                    }));

            compositeSubscriptions.add(viewModel.unreadStatusChange().
                    subscribe(status -> ConversationMessageView.this.updateReadStatus(status)));

            compositeSubscriptions.add(viewModel.sessionStatusChange()
                    .subscribe(s -> dispatchSessionStatus(s)));

            compositeSubscriptions.add(viewModel.messageUpdate()
                    .subscribe(message -> adapter.updateMessage(message)));
        }
    }

    private void setupDraftMessage(DraftMessage draftMessage) {
        if (draftMessage != null) {
            if (!TextUtils.isEmpty(draftMessage.content)) {
                messageTextView.setText(draftMessage.content);
            }
        }
    }

    /**
     * Input is enabled only while the session is Opened. Opening, reopening and failure disable
     * it, and other states leave it unchanged.
     */
    final void dispatchSessionStatus(SessionManager.SessionStatus status) {
        switch (status) {
            case ReOpening:
            case Opening:
                messageTextView.setEnabled(false);
                break;

            case Opened:
                messageTextView.setEnabled(true);
                break;
            case Failed:
                messageTextView.setEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Returns how many items lie after the last position the user has seen, e.g. latest seen 40
     * and message at 45 gives 5. Returns 0 before the first load completes or when the message is
     * not in the adapter.
     */
    private int measureVisibleCount(long msgId) {
        int count = 0;

        if (latestMessagePosition != -1) {
            int current = adapter.findPositionForMessage(msgId);
            logger.info("msgId: {}, current: {}, latestMessagePosition:{}",
                    msgId, current, latestMessagePosition);
            if (current >= 0) {
                count = current - latestMessagePosition;
            }
        }

        return count;
    }

    final void updateReadStatus(UnreadStatus status) {
        int count = measureVisibleCount(status.position);
        logger.warn("measureVisibleCount: {}", count);
        messageHintView.setCount(count);

        currentReadStatus = status;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnRefreshListener(this);
        setCanChildScrollUpCallback(this);

        setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        messageListView = UiUtilities.getView(this, R.id.message_list_rv);

        // Stacking from the end keeps the newest messages next to the input box when the list is
        // shorter than the screen.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setStackFromEnd(true);

        ViewPreloadSizeProvider<ConversationMessage> preloadSizeProvider =
                new ViewPreloadSizeProvider<>();
        int viewStyle = 3;
        adapter = new MessageAdapter(viewStyle, dateBuilder, new ThumbnailLoader(getContext()), preloadSizeProvider);

        // Preloads thumbnails two items ahead of the scroll position.
        RecyclerViewPreloader<ConversationMessage> preloader = new RecyclerViewPreloader<>(adapter, preloadSizeProvider, 2);

        adapter.setOnClickListener(this);
        adapter.setOnLongClickListener(this);

        messageListView.setLayoutManager(layoutManager);
        messageListView.setAdapter(adapter);

        messageListView.addOnScrollListener(messageViewScrollListener);
        messageListView.addOnScrollListener(preloader);

        commentBoxView = UiUtilities.getView(this, R.id.message_comment_box);
        messageTextView = UiUtilities.getView(this, R.id.message_text_et);
        sendMessageButton = UiUtilities.getView(this, R.id.message_send_btn);
        uploadFileButton = UiUtilities.getView(this, R.id.message_upload_btn);
        messageHintView = UiUtilities.getView(this, R.id.message_badge_tv);

        commentBoxView.bindEditor(messageTextView);

        subscribeToUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching the adapter lets it release its views. The unsent text is stored as a draft
        // for the next time this view model is bound.
        messageListView.setAdapter(null);
        messageListView.removeOnScrollListener(messageViewScrollListener);

        zoomViewAnimation.cleanup();

        if (viewModel != null) {
            viewModel.unregisterSendMessageListener(this);
            viewModel.saveMessageAsDraft(messageTextView.getText().toString());
        }
    }

    public BottomSheet buildBottomSheet(BottomSheet.Builder builder,
                                        ConversationMessage msg) {
        return messageListView.buildBottomSheet(builder, msg);
    }

    /**
     * Each case maps a bottom-sheet item index to one action. Unknown indexes are ignored.
     */
    public void onSheetItemSelected(int which, final ConversationMessage msg) {
        switch (which) {
            case MessageListView.CONTEXT_MENU_ITEM_STAR: {
                ViewObservable.bindView(this, viewModel.starMessage(msg)).subscribe(o -> { }, e -> handleError(e));
            }
            break;

            case MessageListView.CONTEXT_MENU_ITEM_DELETE: {
                ViewObservable.bindView(this, viewModel.deleteMessage(msg)).subscribe(o -> { }, e -> handleError(e));
            }
            break;

            case MessageListView.CONTEXT_MENU_ITEM_COPY:
                // Only copyable messages reach the clipboard, and the others are silently skipped.
                if (msg.isCopyable()) {
                    ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText(null, msg.content));
                }
                break;

            case MessageListView.CONTEXT_MENU_ITEM_FORWARD_MESSAGE: {
                Intent intent = new Intent();
                intent.setAction(ACTION_FORWARD_MESSAGE);
                intent.putExtra(CONVERSATION_MESSAGE_EXTRA, msg);
                viewModel.doActionOnMessage(intent);
            }
            break;

            case MessageListView.CONTEXT_MENU_ITEM_CREATE_SUBGROUP: {
                Intent intent = new Intent();
                intent.setAction(ACTION_CREATE_SUB_GROUP);
                intent.putExtra(CONVERSATION_MESSAGE_EXTRA, msg);
                viewModel.doActionOnMessage(intent);
            }
            break;

            case MessageListView.CONTEXT_MENU_ITEM_HIGHLIGHT: {
                ViewObservable.bindView(this, viewModel.highLightMessage(msg)).subscribe(o -> { }, e -> handleError(e));
            }
            break;

            case MessageListView.CONTEXT_MENU_ITEM_ADD_COMMENT:
                showCommentBoxForMessage(msg);
                break;

            default:
                break;
        }
    }

    private void showCommentBoxForMessage(ConversationMessage msg) {
        commentBoxView.bindMessage(msg);
        commentBoxView.show();
    }

    @Override
    public void onMessageSent(final Message message) {
        // Posted so the adapter is touched on the view's UI thread, whatever thread the send
        // callback arrives on.
        post(() -> {
            ConversationMessageView.this.bringToFront();
            ConversationMessageView.this.adapter.updateSendStatus(message);
        });
    }

    private void handleError(Throwable throwable) {
        Toast.makeText(getContext(), "Error: " + throwable, Toast.LENGTH_SHORT).show();
        logger.error("Error : " + throwable);
    }

    private void subscribeToUI() {
        WidgetObservable.text(messageTextView, true).
                map(s -> s.text().length() > 0).
                subscribe(setSendBtnVisibility(sendMessageButton));

        searchStringObservable = WidgetObservable.text(messageTextView).
                map(event -> event.text().toString());

        ViewObservable.clicks(messageHintView).
                subscribe(click -> scrollToNewMessage());

        ViewObservable.clicks(uploadFileButton).subscribe(click -> showBottomSheet());
    }

    private void showBottomSheet() {
        if (viewModel != null) {
            viewModel.pickFile();
        }
    }

    /**
     * The parent is asked to lay out again so siblings reclaim the space when the button becomes
     * GONE.
     */
    private Action1<Boolean> setSendBtnVisibility(View sendMessageButton) {
        return new ViewAction1<View, Boolean>(sendMessageButton) {
            @Override
            public void call(View view, Boolean visible) {
                view.setVisibility(visible ? VISIBLE : GONE);
                view.getParent().requestLayout();
            }
        };
    }

    /**
     * Does nothing until an unread status has arrived.
     */
    private void scrollToNewMessage() {
        if (currentReadStatus != null) {
            int position = adapter.findPositionForMessage(currentReadStatus.position);
            messageListView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (!hasMore) {
            this.setRefreshing(false);
            showNoMoreHistoryToast();
            return;
        }

        // With an empty adapter the empty placeholder is passed as the anchor for the first page.
        ConversationMessage lastMessage = ConversationMessages.EMPTY_MESSAGE;
        if (adapter.getItemCount() > 0) {
            lastMessage = adapter.getItem(0);
            // An Introduction item at the top means the start of the conversation is already
            // loaded, so paging stops for good.
            if (lastMessage.type == ConversationMessageType.Introduction) {
                this.setRefreshing(false);
                hasMore = false;
                return;
            }
        }

        if (viewModel != null) {
            Observable<?> observable = viewModel.retrieveMessages(lastMessage);
            ViewObservable.bindView(this, observable).
                    subscribe(messages -> ConversationMessageView.this.onMessageRetrieved((ImmutableList<ConversationMessage>) messages),
                            throwable -> onError(throwable));
        }
    }

    private void showNoMoreHistoryToast() {
        Toast.makeText(getContext(), getContext().getString(R.string.tooltip_no_more_history_messages), Toast.LENGTH_SHORT).show();
    }

    final void addMessage(ConversationMessage msg) {
        // Must be checked before adding, because the add changes the item count. The list then
        // follows new messages only if the user was already at the bottom.
        boolean scrollToBottom = layoutManager.findLastVisibleItemPosition() == (adapter.getItemCount() - 1);

        if (adapter.getItemCount() > 0) {
            ConversationMessage preMsg = adapter.getItem(adapter.getItemCount() - 1);

            // A date separator is placed ahead of the new message only when the previous item is a
            // real message. The helper returns null when no separator is needed.
            if (preMsg.isValid()) {
                ConversationMessage dateMsg = ConversationMessages.tryAddTimeLine(preMsg, msg, false);
                if (dateMsg != null) {
                    adapter.add(dateMsg);
                }
            }
        }

        adapter.add(msg);

        if (scrollToBottom) {
            messageListView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }

        viewModel.eraseReadStatus();
    }

    private void addMessages(ImmutableList<ConversationMessage> historyMessages) {
        // Cached and history pages are always inserted at index 0, ahead of existing items.
        adapter.addAll(0, historyMessages.toArray(new ConversationMessage[historyMessages.size()]));
    }

    private void addMessageCompleted() {
        viewModel.eraseReadStatus();

        Observable<?> observable = viewModel.fetchCommandItems();
        ViewObservable.bindView(this, observable).subscribe(suggestions ->
                messageTextView.fillSuggestions((List) suggestions));
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        return messageListView.canScrollVertically(-1);
    }

    final void onMessageRetrieved(ImmutableList<ConversationMessage> messages) {
        // An empty page means history is exhausted. Later pulls then only show the no-more-history
        // toast and do not query again.
        hasMore = messages.size() > 0;

        this.setRefreshing(false);
        if (hasMore) {
            int index = layoutManager.findFirstVisibleItemPosition();
            View view = layoutManager.getChildAt(0);
            int top = (view == null) ? 0 : view.getTop();
            addMessages(messages);

            // Keeps the same item on screen after prepending history. If item 0 sat 12 px above
            // the top and 20 older messages were inserted, that item is now at index 20, so this
            // scrolls to 20 with offset -12.
            layoutManager.scrollToPositionWithOffset(index + messages.size(), top);
            // Prepending shifts every index, so the last-seen position moves by the same count to
            // keep the unread badge count correct.
            latestMessagePosition += messages.size();
        }
    }

    final void onError(Throwable ex) {
        this.setRefreshing(false);
        handleError(ex);
    }

    @Override
    public boolean onLongClick(View v) {
        // The holder may already be detached, giving -1. Returning false leaves the long click
        // unconsumed.
        int position = messageListView.getChildAdapterPosition(v);
        if (position != -1) {
            ConversationMessage ev = adapter.getItem(position);

            if (ev != null && ev.isValid()) {
                if (viewModel != null) {
                    viewModel.showBottomSheet(ev);
                }
            }
        }

        return false;
    }

    @Override
    public void onClick(View itemV, View v) {
        int position = messageListView.getChildAdapterPosition(itemV);
        if (position != -1) {
            ConversationMessage ev = adapter.getItem(position);
            if (ev != null) {
                switch (v.getId()) {
                    case R.id.message_user_avatar_iv: {
                        ProfileCardController.getInstance(getContext()).showCard(ev.sender);
                    }
                    break;
                    case R.id.intro_invite_members_btn: {
                        if (viewModel != null) {
                            MemberInviteActivity.invite(getContext(), ConversationContexts.create(viewModel.conversation));
                        }
                    }
                    break;

                    case R.id.intro_edit_desc_btn: {
                        if (viewModel != null) {
                            ConversationSettingsActivity.showConversationSetting(getContext(), ConversationContexts.create(viewModel.conversation));
                        }
                    }
                    break;

                    case R.id.message_file_thumbnail_iv: {
                        if (fileViewerViewModel != null) {
                            // An id of 0 is skipped, so no preview opens for it.
                            if (ev.id() != 0l) {
                                FileMessage fileMessage = ev.message.asFile();
                                // Only MIME types the media helper accepts open in the zoom
                                // viewer. Others show a toast instead.
                                if (MediaUtils.isMimeViewable(fileMessage.metadata.mimeType)) {
                                    fileViewerViewModel.setMessage(fileMessage);
                                    zoomViewAnimation.from(this).thumbnail((ImageView) v).viewModel(fileViewerViewModel).animate();
                                } else {
                                    Toast.makeText(getContext(), "暂不支持预览该文件类型", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    break;

                    // Any other clicked child asks the view model to open the message as a file.
                    default: {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_VIEW_FILE);
                        intent.putExtra(CONVERSATION_MESSAGE_EXTRA, ev);

                        viewModel.doActionOnMessage(intent);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Scrolling down past the last seen position moves it forward and hides the badge. Scrolling
     * up while typing hides the keyboard.
     */
    private class MessageViewScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (dy > 0) {
                int position = layoutManager.findLastVisibleItemPosition();
                if (latestMessagePosition < position) {
                    latestMessagePosition = position;
                    messageHintView.dismiss();
                }
            } else if (dy < 0 && messageTextView.hasFocus()) {
                ViewUtils.hideKeyboard(getContext(), messageTextView);
            }
        }
    }
}
