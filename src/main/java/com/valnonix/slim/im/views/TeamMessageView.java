/*
 * Shows a team conversation as a pull-to-refresh list of messages and loads older or newer pages
 * from a MessageViewModel. The list, adapter and image preloader are built in onAttachedToWindow,
 * so configure and onRefresh need the view attached first. Each refresh asks the view model for
 * messages next to an anchor item, and the reply is inserted at the top or bottom. The first page
 * received also restores the scroll position. Pending requests live in one CompositeSubscription
 * that setViewModel and configure clear. Tapping an item wraps that message in an Intent and
 * passes it back to the view model.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessages;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.utils.ThumbnailLoader;
import com.valnonix.slim.im.viewmodels.message.MessageViewConfig;
import com.valnonix.slim.im.viewmodels.message.MessageViewModel;
import com.valnonix.slim.im.views.recyclerview.EnhancedRecyclerView;
import com.valnonix.slim.im.views.recyclerview.RecyclerItemClickListener;
import com.valnonix.slim.im.views.recyclerview.conversation.MessageAdapter;
import com.valnonix.slim.im.views.recyclerview.glide.RecyclerViewPreloader;
import com.valnonix.slim.widgets.MultiSwipeRefreshLayout;
import com.google.common.collect.ImmutableList;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class TeamMessageView extends MultiSwipeRefreshLayout implements SwipyRefreshLayout.OnRefreshListener, MultiSwipeRefreshLayout.CanChildScrollUpCallback
    , RecyclerItemClickListener.OnItemClickListener
{
    public static final String ACTION_VIEW_FILE = "action_view_file";
    public static final String CONVERSATION_MESSAGE_EXTRA = "conversation_message_extra";

    private EnhancedRecyclerView messageListView;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerViewPreloader<ConversationMessage> preloader;

    private MessageViewModel viewModel;

    /**
     * Turns false once a page comes back empty, and then further refreshes only show a toast;
     * configure sets it back to true.
     */
    private boolean hasMore = true;

    /**
     * Limits the scroll-position restore in onMessageRetrieved to the first page this view
     * receives.
     */
    private boolean firstLoad = true;

    private final FormattedDateBuilder dateBuilder = new FormattedDateBuilder(getContext());

    /**
     * Holds every pending retrieveMessages request so that a view-model swap or a reconfigure can
     * drop them together.
     */
    private final CompositeSubscription compositeSubscriptions = new CompositeSubscription();

    public TeamMessageView(Context context) {
        this(context, null);
    }

    public TeamMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pending requests are cleared even when the argument is null, and in that case the earlier
     * view model is kept.
     */
    public void setViewModel(MessageViewModel viewModel) {
        compositeSubscriptions.clear();
        if(viewModel != null) {
            this.viewModel = viewModel;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setOnRefreshListener(this);
        setCanChildScrollUpCallback(this);
        setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light);

        messageListView = UiUtilities.getView(this, R.id.message_list_rv);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);


        final ViewPreloadSizeProvider<ConversationMessage> preloadSizeProvider = new ViewPreloadSizeProvider<>();
        adapter = new MessageAdapter(dateBuilder, new ThumbnailLoader(getContext()), preloadSizeProvider);
        // onAttachedToWindow can run again after the view is detached, so the old preloader is
        // unhooked before a new one is added to the list.
        if (preloader != null) {
            messageListView.removeOnScrollListener(preloader);
        }
        preloader = new RecyclerViewPreloader<>(adapter, preloadSizeProvider, 2);
        messageListView.addOnScrollListener(preloader);

        adapter.setCombineable(false);

        //LinearLayoutManager か GridLayoutManagerのセットは必須
        messageListView.setLayoutManager(layoutManager);
        messageListView.setAdapter(adapter);
        messageListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), this));

        subscribeToUI();
    }





    private void handleError(final Throwable throwable) {
        Toast.makeText(getContext(), "Error: " + throwable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empties the list and starts over from the first page. The order picks the swipe direction
     * passed to onRefresh: Asc gives TOP and anything else gives BOTTOM.
     */
    public void configure(final MessageViewConfig config) {
        if(viewModel != null) {
            // A page still loading for the previous config must not land in the new list.
            compositeSubscriptions.clear();
            viewModel.configure(config);
            if (adapter.getItemCount() > 0)
                adapter.clear();
            hasMore = true;
            onRefresh((config.order == MessageViewConfig.Order.Asc ? SwipyRefreshLayoutDirection.TOP : SwipyRefreshLayoutDirection.BOTTOM));
        }
    }

    private void subscribeToUI() {
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // An empty page earlier means there is nothing left to load, so the spinner stops without
        // a request.
        if(!hasMore) {
            setRefreshing(false);
            showNoMoreMessageToast();
        } else {
            int count = adapter.getItemCount();
            ConversationMessage msg = ConversationMessages.EMPTY_MESSAGE;
            // The anchor is the last item for BOTTOM and the first item otherwise. For example,
            // with 20 items a BOTTOM refresh anchors on item 19. An empty list sends
            // ConversationMessages.EMPTY_MESSAGE.
            if(count > 0) {
                msg = adapter.getItem((direction == SwipyRefreshLayoutDirection.BOTTOM) ? count -1 : 0);
            }
            if(viewModel != null) {
                // bindView ties the request to this view's attachment, and keeping it in
                // compositeSubscriptions lets configure cancel it.
                compositeSubscriptions.add(ViewObservable.bindView(this, viewModel.retrieveMessages(msg)).subscribe(
                    messages -> onMessageRetrieved(messages),
                    throwable -> onError(throwable)
                ));
            }
        }
    }

    private void showNoMoreMessageToast() {
        Toast.makeText(getContext(), getContext().getString(R.string.tooltip_no_more_history_messages), Toast.LENGTH_SHORT).show();
    }

    private void addMessages(final ImmutableList<ConversationMessage> messages) {
        ConversationMessage[] messageArray = new ConversationMessage[messages.size()];
        // Uses the layout's current direction from getDirection(), not the direction given to
        // onRefresh. BOTTOM appends after the last item, TOP prepends at 0, and BOTH inserts
        // nothing.
        switch(getDirection()) {
        case BOTTOM:
            int pos = 0;
            if(adapter.getItemCount() > 0) {
                pos = adapter.getItemCount();
            }
            adapter.addAll(pos, messages.toArray(messageArray));
            break;
        case TOP:
            adapter.addAll(0, messages.toArray(messageArray));
            break;
        case BOTH:
            break;

        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        //-1 for the top.
        return messageListView.canScrollVertically(-1);
    }

    final void onMessageRetrieved(final ImmutableList<ConversationMessage> messages) {
        // hasMore is updated before the page is inserted, so an empty page shuts off later
        // refreshes.
        hasMore = messages.size() > 0;
        setRefreshing(false);
        addMessages(messages);
        if(firstLoad) {
            int pos = 0;
            View topView = null;
            switch(getDirection()) {
            case BOTTOM:
                // For BOTTOM the view keeps the last visible item and the top edge of the last
                // attached child.
                pos = layoutManager.findLastVisibleItemPosition();
                final int childCount = layoutManager.getChildCount();
                int lastChildIndex = childCount > 0 ? childCount -1 : 0;
                topView = layoutManager.getChildAt(lastChildIndex);
                break;
            case TOP:
                pos = layoutManager.findFirstVisibleItemPosition();
                topView = layoutManager.getChildAt(0);
                // Prepended rows push the old first row down. For example, if row 0 was first
                // visible and 20 messages arrive, the scroll goes to position 20, so the same
                // message stays at its old offset.
                pos += messages.size();
                break;
            }
            final int topPos = topView == null ? 0 : topView.getTop();

            // Child positions and tops were read before the new rows were laid out, so they
            // describe the list as it was before this page.
            layoutManager.scrollToPositionWithOffset(pos, topPos);
            firstLoad = false;
        }
    }

    @Override
    public void onItemClick(final View view, final int position) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_VIEW_FILE);
        // Needs a view model set first, because the message is handed to it through the intent
        // extra.
        intent.putExtra(CONVERSATION_MESSAGE_EXTRA, adapter.getItem(position));
        viewModel.doActionOnMessage(intent);
    }

    /**
     * Stops the refresh spinner before the error toast so that another pull can start.
     */
    void onError(final Throwable ex) {
        setRefreshing(false);
        handleError(ex);
    }
}
