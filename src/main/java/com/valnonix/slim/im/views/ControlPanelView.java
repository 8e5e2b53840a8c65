/*
 * Side panel for a conversation: a header with the conversation name, a row of action buttons and
 * a list of group members. Views are looked up in onFinishInflate, and setViewModel then binds
 * them to a ControlPaneViewModel. The model's profile feeds the header, and its members feed the
 * list adapter. Every button click is forwarded to the model's doAction, and tapping a member
 * opens that user's profile.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.activities.UserProfileActivity;
import com.valnonix.slim.im.viewmodels.ControlPaneViewModel;
import com.valnonix.slim.im.views.recyclerview.GroupMemberListAdapter;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class ControlPanelView extends LinearLayout implements
        AdapterView.OnItemClickListener {

    private ListView controlFuncListView;
    private ConversationHeaderView headerView;
    private View inviteBtn;
    private ControlPanelItem viewFilesButton;
    private ControlPanelItem viewHighlightBtn;
    private ControlPanelItem viewFavoriteBtn;
    private ControlPanelItem viewMentionsBtn;
    private TextView inviteCountView;

    private GroupMemberListAdapter memberAdapter;
    /**
     * Collects every subscription made in setViewModel so that the next call can drop them all
     * together.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    public ControlPanelView(Context context) {
        super(context);
    }

    public ControlPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlPanelView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Requires the views found in onFinishInflate. Each call first clears the old subscriptions,
     * so member loads and click handlers from a previous model stop. User targets hide the
     * mentions and invite buttons and show no members; other targets show them and load members.
     */
    public void setViewModel(ControlPaneViewModel viewModel) {
        compositeSubscription.clear();
        if (viewModel != null) {
            Subscription profileSubscription = viewModel.getProfile().subscribe(
                    (profile) -> updateHeaderView((Pinable) profile));

            compositeSubscription.add(profileSubscription);

            if (viewModel.getTargetType() == PinableTargetType.User) {
                viewMentionsBtn.setVisibility(View.GONE);
                inviteBtn.setVisibility(GONE);
                memberAdapter.clear();
            } else {
                viewMentionsBtn.setVisibility(View.VISIBLE);
                inviteBtn.setVisibility(VISIBLE);
                memberAdapter.clear();
                // Copies each member list into an ArrayList and delivers it on the main thread,
                // because addMembers updates views.
                compositeSubscription.add(viewModel.getMembers()
                        .map( (members) -> Lists.newArrayList(members) )
                        .observeOn( AndroidSchedulers.mainThread() )
                        .subscribe( (members) -> addMembers( members ) ) );

                // Invite clicks are subscribed only for non-user targets, where the invite button
                // is visible.
                Subscription subscription = ViewObservable
                        .clicks(inviteBtn)
                        .subscribe( (click) -> {
                            viewModel.doAction( click.view() );
                        });

                compositeSubscription.add(subscription);
            }

            // The panel buttons share one handler, which passes the clicked view to doAction.
            Observable<OnClickEvent> clickEventObservable = Observable.merge(
                    ViewObservable.clicks(viewFavoriteBtn), ViewObservable.clicks(viewHighlightBtn),
                    ViewObservable.clicks(viewMentionsBtn), ViewObservable.clicks(viewFilesButton),
                    ViewObservable.clicks(UiUtilities.getView(this, R.id.setting_btn)));

            Subscription subscription = clickEventObservable
                    .subscribe( (click) -> {
                        viewModel.doAction( click.view() );
                    } );

            compositeSubscription.add(subscription);

        } else {
            // With no model, the panel falls back to the user-style layout: an empty member list
            // and hidden mentions and invite buttons.
            memberAdapter.clear();
            viewMentionsBtn.setVisibility(View.GONE);
            inviteBtn.setVisibility(GONE);
        }
    }

    /**
     * Appends rather than replaces, and the label shows the adapter's total after the append; for
     * example, 3 existing members plus 2 new ones reads 5.
     */
    public void addMembers(ArrayList<UserProfile> members) {
        memberAdapter
                .addMembers(members.toArray(new UserProfile[members.size()]));
        final String formatted = getResources().getString(
                R.string.conversation_control_panel_item_members_fmt,
                memberAdapter.getCount());
        inviteCountView.setText(formatted);
    }

    final void updateHeaderView(Pinable profile) {
        headerView.bindProfile(profile);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list must be found before setupFuncListView runs, because that method adds the
        // header row and the adapter to it.
        controlFuncListView = UiUtilities.getView(this,
                R.id.control_pane_func_lv);
        setupFuncListView();
        headerView = UiUtilities.getView(this,
                R.id.conversation_header_view);
        inviteBtn = UiUtilities.getView(this, R.id.add_member_btn);
        viewFilesButton = UiUtilities.getView(this,
                R.id.view_all_files_btn);
        viewMentionsBtn = UiUtilities.getView(this,
                R.id.view_mentions_btn);
        viewFavoriteBtn = UiUtilities.getView(this,
                R.id.view_stars_btn);
        viewHighlightBtn = UiUtilities.getView(this,
                R.id.view_highlight_btn);
        inviteCountView = UiUtilities.getView(this,
                R.id.control_pane_category_member_tv);
    }

    /**
     * Adds the inflated header row before setting the adapter; the header occupies list position
     * 0, which onItemClick accounts for.
     */
    private void setupFuncListView() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View headerView = factory.inflate(
                R.layout.conversation_control_pane_headers, controlFuncListView,
                false);
        controlFuncListView.addHeaderView(headerView);
        memberAdapter = new GroupMemberListAdapter(getContext(),
                R.layout.group_member_item);
        controlFuncListView.setAdapter(memberAdapter);
        controlFuncListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position 0 is the header row, so member i sits at position i+1; for example, tapping
        // position 1 opens member 0.
        if (position > 0) {
            UserProfile userProfile = memberAdapter.getItem(position - 1);
            UserProfileActivity.viewProfile(getContext(), userProfile);
        }
    }
}
