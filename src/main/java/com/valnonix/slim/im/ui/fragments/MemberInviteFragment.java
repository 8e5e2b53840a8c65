/*
 * Lets the user pick people to invite, either into a conversation passed in the arguments or, when
 * created without arguments, as a plain selection. The fragment hooks into the host activity in
 * three ways. The activity's search view feeds query text to the InviteeSelectView, the swipe-back
 * gesture gets a rule for moves that start on that view, and the home button triggers the invite.
 * When the IM session connects, a MemberInviteViewModel is built over the team session and handed
 * to the view. Its invite stream delivers the chosen profiles to the activity's ActionListener.
 * onDetach tears down the subscription, the view model and the view's link to it.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.swipeback.SwipeBack;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.viewmodels.MemberInviteViewModel;
import com.valnonix.slim.im.views.InviteeSelectView;
import com.google.common.collect.ImmutableList;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class MemberInviteFragment extends ImServiceBasedFragment
        implements SearchView.OnQueryTextListener {

    public static final String EXTRA_KEY_INVITEES = "invitees";

    private static final String ARG_MEMBER_INVITE_CONVERSATION = "member_invite_conversation";

    private InviteeSelectView inviteeSelectView;
    private ActionListener actionListener;
    /**
     * Stays null when the fragment comes from the no-argument newInstance.
     */
    private ConversationContext section;
    private MemberInviteViewModel viewModel;
    private Subscription subscription = Subscriptions.empty();

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Reports the change as handled only once the view exists; text typed before onViewCreated
        // is dropped.
        boolean result = false;

        if(inviteeSelectView != null){
            inviteeSelectView.onContentChanged(newText);
            result = true;
        }

        return result;
    }

    public interface ActionListener {
        void onMemberInvited(ImmutableList<UserProfile> invitees);
    }

    public MemberInviteFragment() {
        // Required empty public constructor
    }

    public static MemberInviteFragment newInstance(ConversationContext section) {
        MemberInviteFragment fragment = new MemberInviteFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MEMBER_INVITE_CONVERSATION, section);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, onImSessionConnected takes its second branch and uses SearchConfig(1)
     * with no target id.
     */
    public static MemberInviteFragment newInstance() {
        return new MemberInviteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            section = getArguments().getParcelable(ARG_MEMBER_INVITE_CONVERSATION);
        }
        // Needed so that onOptionsItemSelected receives the home-button click that sends the
        // invite.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_member_invite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.inviteeSelectView = UiUtilities.getView(view, R.id.member_invite_view);

        Activity mainActivity = getActivity();
        if(mainActivity instanceof AbstractActivity) {
            SwipeBack swipeBack = ((AbstractActivity) mainActivity).getSwipeBack();
            // The rule answers true only when the move began on the invitee view, so the
            // swipe-back layout can treat gestures there apart from the rest of the screen.
            swipeBack.setOnInterceptMoveEventListener((downView, direction, x, y) ->
                    downView ==inviteeSelectView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActionListener) {
            this.actionListener = (ActionListener) activity;
        }
        // The search field is kept expanded and its submit button hidden, because queries are
        // applied as the text changes.
        if(activity instanceof AbstractActivity) {
            SearchView searchView = ((AbstractActivity)activity).getSearchView();
            if(searchView != null) {
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(this);
                searchView.setSubmitButtonEnabled(false);
            }
        }
        bindSession();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home sends the invite, and the call still falls through to super so the activity
                // can handle the same item.
                inviteeSelectView.invite();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onImSessionConnected(ImSessionService session) {
        TeamSession imSession = session.getTeamSession();

        // The branch follows the arguments: newInstance(section) leads to SearchConfig(4,
        // section.getTargetId()), and newInstance() leads to SearchConfig(1).
        if (getArguments() != null) {
            viewModel = new MemberInviteViewModel(imSession, section);
            if(inviteeSelectView != null) {
                inviteeSelectView.setConfig(new SearchConfig(4, section.getTargetId()));
                inviteeSelectView.setViewModel(viewModel);
            }
        } else {
            viewModel = new MemberInviteViewModel(imSession);
            inviteeSelectView.setConfig(new SearchConfig(1));
            inviteeSelectView.setViewModel(viewModel);
        }

        // Each emission is cast to an immutable profile list and passed to inviteSuccess, which
        // hands it to the activity.
        subscription = viewModel.inviteObservable().subscribe((members)->{
            inviteSuccess((ImmutableList<UserProfile>)members);
        });
    }

    /**
     * 添加成员成功
     * @param members 成员列表
     */
    final void inviteSuccess(ImmutableList<UserProfile> members){
        // With no listening activity, the invitees are dropped.
        if(actionListener != null){
            actionListener.onMemberInvited(members);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The field is nulled after unsubscribing, and the null check lets a later detach skip
        // this step.
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
            subscription = null;
        }

        if(viewModel != null){
            // Lets the view model release its own subscriptions along with the fragment's.
            viewModel.unSubscribe();
        }

        // Unlinks the view from the view model so that it holds no reference to it after detach.
        if(inviteeSelectView != null){
            inviteeSelectView.setViewModel(null);
        }

        if(inviteeSelectView != null){
            inviteeSelectView.setViewModel(null);
        }
    }

}
