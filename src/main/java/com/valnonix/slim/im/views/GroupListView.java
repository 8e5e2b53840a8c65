/*
 * Shows a vertical list of groups in a RecyclerView and reports taps on them. The adapter and the
 * click handling are set up in onFinishInflate, so setViewModel must be called after inflation.
 * setViewModel subscribes to the view model's group stream on the main thread and passes each
 * emitted list to the adapter. A tap maps its position back to the adapter's item and forwards
 * that item to the registered CallbacksListener, if there is one.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.viewmodels.TeamAdminViewModel;
import com.valnonix.slim.im.views.recyclerview.GroupListAdapter;
import com.valnonix.slim.im.views.recyclerview.RecyclerItemClickListener;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class GroupListView extends LinearLayout implements
		RecyclerItemClickListener.OnItemClickListener {
	private CallbacksListener listener;
	private GroupListAdapter groupListAdapter;
	/**
	 * Holds the group-stream subscription; it is cleared on each setViewModel call, so only one
	 * view model feeds the list at a time.
	 */
	private final CompositeSubscription compositeSubscription = new CompositeSubscription();

	public GroupListView(Context context) {
		super(context);
	}

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void registerCallbackListener(CallbacksListener listener) {
		this.listener = listener;
	}

	public void setViewModel(TeamAdminViewModel viewModel) {
		// Passing null only drops the old subscription and leaves the current rows in place.
		compositeSubscription.clear();
		if (viewModel != null) {
			groupListAdapter.clear();
			compositeSubscription.add(viewModel.getGroups()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<List<GroupProfile>>() {
						@Override
						public void call(List<GroupProfile> members) {
							addChannels(members);
						}
					}));
		}
	}

	/**
	 * Each emission is passed whole to the adapter's addAll; in this class the adapter is only
	 * cleared in setViewModel, never here.
	 */
	final void addChannels(List<GroupProfile> groups) {
		GroupProfile[] channelList = new GroupProfile[groups.size()];
		groupListAdapter.addAll(groups.toArray(channelList));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		RecyclerView recyclerView = UiUtilities.getView(this,
				R.id.channel_list_rv);
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getContext(), LinearLayoutManager.VERTICAL, false);
		groupListAdapter = new GroupListAdapter(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(groupListAdapter);
		recyclerView.setHasFixedSize(true);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
				getContext(), this));
	}

	@Override
	public void onItemClick(View view, int position) {
		// The position comes from the touch listener added in onFinishInflate; the item is looked
		// up even when no listener is registered.
		GroupProfile group = groupListAdapter.getItem(position);
		if (listener != null) {
			listener.onGroupSelected(group);
		}
	}

	public static interface CallbacksListener {
		void onGroupSelected(GroupProfile groupProfile);
	}
}
