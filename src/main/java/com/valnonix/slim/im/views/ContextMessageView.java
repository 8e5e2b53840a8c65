/*
 * Shows a scrollable list of conversation messages inside a swipe-to-refresh layout and loads more
 * of them from a ContextMessageViewModel. A top pull loads messages before the first item and a
 * bottom pull loads messages after the last item. An empty list loads from
 * ConversationMessages.EMPTY_MESSAGE instead. Results come back through this class's own Observer
 * callbacks, which insert them into the adapter and restore the scroll anchor. currentDirection is
 * shared state: onRefresh writes it, and onNext and addMessages read it to decide where incoming
 * messages go. The list, adapter and listeners are built on attach and torn down on detach.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessages;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.utils.ThumbnailLoader;
import com.valnonix.slim.im.viewmodels.message.ContextMessageViewModel;
import com.valnonix.slim.im.views.recyclerview.RecyclerItemClickListener;
import com.valnonix.slim.im.views.recyclerview.conversation.MessageAdapter;
import com.valnonix.slim.im.views.recyclerview.glide.RecyclerViewPreloader;
import com.valnonix.slim.widgets.MultiSwipeRefreshLayout;
import com.google.common.collect.ImmutableList;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import rx.Observable;
import rx.Observer;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class ContextMessageView extends MultiSwipeRefreshLayout implements
		SwipyRefreshLayout.OnRefreshListener,
		MultiSwipeRefreshLayout.CanChildScrollUpCallback,
		RecyclerItemClickListener.OnItemClickListener,
		Observer<ImmutableList<ConversationMessage>> {

	public static final String ACTION_VIEW_FILE = "action_view_file";
	public static final String CONVERSATION_MESSAGE_EXTRA = "conversation_message_extra";

	private RecyclerView messageListView;

	private MessageAdapter adapter;
	private RecyclerViewPreloader<ConversationMessage> preloader;
	private RecyclerItemClickListener itemClickListener;
	private LinearLayoutManager layoutManager;
	/**
	 * Written by onRefresh and read when results arrive, so the most recent pull direction decides
	 * where the next batch of results is placed.
	 */
	private SwipyRefreshLayoutDirection currentDirection = SwipyRefreshLayoutDirection.TOP;
	private ContextMessageViewModel viewModel;

	/**
	 * Field initializers run after the superclass constructor, so getContext() already returns the
	 * view's context here.
	 */
	private final FormattedDateBuilder dateBuilder = new FormattedDateBuilder(
			getContext());

	/**
	 * Holds the message-loading subscriptions; setViewModel clears it before starting a load for
	 * the new model.
	 */
	private final CompositeSubscription compositeSubscriptions = new CompositeSubscription();

	public ContextMessageView(Context context) {
		this(context, null);
	}

	public ContextMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * onRefresh reads adapter, which exists only after onAttachedToWindow, so call this once the
	 * view is attached. A null model clears the running loads but keeps the previous model.
	 */
	public void setViewModel(ContextMessageViewModel viewModel) {
		compositeSubscriptions.clear();
		if (viewModel != null) {
			this.viewModel = viewModel;
			onRefresh(currentDirection);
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

		// Builds a vertical, non-reversed list whose adapter and scroll preloader share one size
		// provider, and routes item taps to onItemClick.
		layoutManager = new LinearLayoutManager(getContext(),
				LinearLayoutManager.VERTICAL, false);
		layoutManager.setSmoothScrollbarEnabled(true);

		ViewPreloadSizeProvider<ConversationMessage> preloadSizeProvider = new ViewPreloadSizeProvider<>();

		adapter = new MessageAdapter(dateBuilder, new ThumbnailLoader(
				getContext()), preloadSizeProvider);
		preloader = new RecyclerViewPreloader<>(
				adapter, preloadSizeProvider, 2);
		messageListView.addOnScrollListener(preloader);
		adapter.setCombineable(true);
		messageListView.setLayoutManager(layoutManager);
		messageListView.setAdapter(adapter);
		itemClickListener = new RecyclerItemClickListener(getContext(), this);
		messageListView.addOnItemTouchListener(itemClickListener);

		subscribeToUI();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Undoes what onAttachedToWindow added; the next attach creates a new adapter, so messages
		// loaded so far are not kept.
		messageListView.removeOnScrollListener(preloader);
		messageListView.removeOnItemTouchListener(itemClickListener);
		messageListView.setAdapter(null);
	}

	private void handleError(Throwable throwable) {
		Log.d("ContextMsg", "" + throwable);
		Toast.makeText(getContext(), "Error: " + throwable, Toast.LENGTH_SHORT)
				.show();
	}

	private void subscribeToUI() {

	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// With items shown, BOTTOM uses the last item and TOP the first as the reference message;
		// with an empty list the direction is ignored and the first load starts from
		// EMPTY_MESSAGE.
		currentDirection = direction;
		if (viewModel != null) {
			Observable<ImmutableList<ConversationMessage>> result = null;
			int count = adapter.getItemCount();
			if (count > 0) {
				switch (direction) {
				case BOTTOM: {
					result = viewModel.retrieveAfterMessages(adapter
							.getItem(count - 1));
				}
					break;
				case TOP: {
					result = viewModel.retrieveBeforeMessages(adapter.getItem(0));
				}
					break;
				}
			} else {
				ConversationMessage lastMessage = ConversationMessages.EMPTY_MESSAGE;
				result = viewModel.retrieveMessages(lastMessage);
			}
			if (result != null) {
				// Added to compositeSubscriptions so the next setViewModel call can cancel it; its
				// results arrive in onNext, onError and onCompleted.
				compositeSubscriptions.add(ViewObservable.bindView(this, result).subscribe(this));
			}
		}
	}

	private void addMessages(ImmutableList<ConversationMessage> messages) {
		ConversationMessage[] messageList = new ConversationMessage[messages
				.size()];

		switch (currentDirection) {
		case BOTTOM: {
			int position = 0;
			// Both branches end up with itemCount, so bottom results are always appended after the
			// last item.
			if (adapter.getItemCount() > 0) {
				position = adapter.getItemCount();
			}
			adapter.addAll(position, messages.toArray(messageList));
		}
			break;
		case TOP: {
			// Prepends the batch, shifting existing items down by messages.size().
			adapter.addAll(0, messages.toArray(messageList));
		}
			break;
		}
	}

	@Override
	public boolean canSwipeRefreshChildScrollUp() {
		// A negative direction checks whether the list can still scroll toward its top.
		return messageListView.canScrollVertically(-1);
	}

	@Override
	public void onError(Throwable ex) {
		// Stops the refresh spinner before showing the error.
		setRefreshing(false);
		handleError(ex);
	}

	@Override
	public void onCompleted() {
		setRefreshing(false);

	}

	@Override
	public void onNext(ImmutableList<ConversationMessage> messages) {
		// Records an anchor item and its pixel top before inserting, then scrolls back to it so
		// the visible content stays in place.
		int position = 0;
		int offset = 0;
		View childView = null;

		switch (currentDirection) {
		case BOTTOM: {
			position = layoutManager.findLastVisibleItemPosition();
			// Index of the last laid-out child, or 0 when none are laid out.
			int childCount = layoutManager.getChildCount() > 0 ?
					( layoutManager.getChildCount() - 1 ) : 0;
			childView = layoutManager.getChildAt( childCount );
		}
			break;
		case TOP: {
			position = layoutManager.findFirstVisibleItemPosition();
			childView = layoutManager.getChildAt(0);
			// Prepending pushes the anchor down; for example, first visible position 3 with 5 new
			// messages gives 8, which is the same message after the insert.
			position += messages.size();
		}
			break;
		}

		// With no child laid out, the anchor is restored at offset 0.
		offset = childView == null ? 0 : childView.getTop();

		addMessages(messages);

		layoutManager.scrollToPositionWithOffset(position, offset);
	}

	@Override
	public void onItemClick(View view, int position) {
		// Wraps the tapped message under CONVERSATION_MESSAGE_EXTRA with ACTION_VIEW_FILE and
		// hands the intent to the view model.
		Intent intent = new Intent();
		intent.setAction(ACTION_VIEW_FILE);
		intent.putExtra(CONVERSATION_MESSAGE_EXTRA, adapter.getItem(position));
		viewModel.doActionOnMessage(intent);
	}
}
