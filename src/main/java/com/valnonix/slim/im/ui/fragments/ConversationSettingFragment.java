/*
 * Shows and edits the settings of one conversation, which is passed in as a ConversationContext
 * through the fragment arguments. Once the IM session connects, a TeamAdminViewModel is built from
 * its team session, the conversation profile is loaded, and the result sets up the group profile
 * view and the star and leave buttons. Clicks on the star, invite and leave buttons go to one
 * handler that picks an action by view id. Star toggles through the view model, invite goes to the
 * host's ActionListener, and leave opens a confirmation dialog that calls back into this fragment.
 * The viewModel, conversationProfile and compositeSubscription fields are shared by the click
 * handlers, the dialog and the teardown in onDestroyView.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.commonui.swipeback.SwipeBack;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.viewmodels.TeamAdminViewModel;
import com.valnonix.slim.im.views.AppSettingItem;
import com.valnonix.slim.im.views.GroupProfileView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class ConversationSettingFragment extends ImServiceBasedFragment {

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String ARG_CONVERSATION_CONTEXT = "conversation_context";

    /**
     * The context is stored as a Parcelable argument rather than a field, so the framework can
     * restore it when it recreates the fragment.
     */
    public static ConversationSettingFragment newInstance(ConversationContext conversationContext) {
        ConversationSettingFragment fragment = new ConversationSettingFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONVERSATION_CONTEXT, conversationContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the star, profile-load and leave-group subscriptions. clear() in onDestroyView cancels
     * them and leaves the container usable if the view is created again.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Stays null when no arguments were supplied, but later code dereferences it without checking.
     */
    private ConversationContext conversationContext;

    /**
     * Assigned by bindModel. The leave dialog casts it to GroupProfile, so it is only meaningful
     * for group conversations.
     */
    private ConversationProfile conversationProfile;

    private GroupProfileView groupProfileView;
    private AppSettingItem starButton;
    private AppSettingItem inviteButton;
    private AppSettingItem leaveButton;

    private AppSettingItem archiveButton;
    private TeamAdminViewModel viewModel;
    /**
     * Assigned in onAttach only when the host implements ActionListener and cleared in onDetach,
     * so every use checks it for null.
     */
    private ActionListener actionListener;

    private ImageView groupBgView;

    public interface ActionListener {

        void onInviteGroupMember();

        void onGroupLeft(long groupId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without this, the home/up item would never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        if (args != null) {
            conversationContext = args.getParcelable(ARG_CONVERSATION_CONTEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_setting, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // The keyboard is hidden before navigating back, because the profile view may still
            // have an open editor.
            groupProfileView.hideKeyboard();
            getActivity().onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        groupProfileView = UiUtilities.getView(view, R.id.group_profile_view);
        starButton = UiUtilities.getView(view, R.id.star_btn);
        inviteButton = UiUtilities.getView(view, R.id.invite_btn);
        leaveButton = UiUtilities.getView(view, R.id.setting_btn);
        archiveButton = UiUtilities.getView(view, R.id.archive_btn);
        groupBgView = UiUtilities.getView(view, R.id.group_bg_iv);

        final Activity activity = getActivity();
        // Swipe-back is only adjusted when the host is an AbstractActivity. A move is intercepted
        // only when the touched view is this fragment's root.
        if (activity instanceof AbstractActivity) {
            SwipeBack swipeBack = ((AbstractActivity) activity).getSwipeBack();
            // Only this fragment's root view counts as draggable for swipe-back
            swipeBack.setOnInterceptMoveEventListener(
                    (v, dx, dy, direction) -> v == view
            );
        }

        // Both calls rely on the view fields found above, so they must come after the lookups.
        subscribeUi();
        bindSession();
    }

    private void subscribeUi() {
        // The three click streams are merged so a single handler dispatches by id. This outer
        // subscription is not added to compositeSubscription.
        Observable.merge(
                ViewObservable.clicks(starButton),
                ViewObservable.clicks(inviteButton),
                ViewObservable.clicks(leaveButton)
        )
                .subscribe(event -> onViewClick(event));

        // The background tile is a local drawable, center-cropped into groupBgView.
        Glide.with(getContext())
                .fromResource()
                .load(R.drawable.introduction_tile)
                .centerCrop()
                .into(groupBgView);
    }

    final void onViewClick(OnClickEvent event) {
        View view = event.view();
        // Events without a view are ignored.
        if (view != null) {
            switch (view.getId()) {
                case R.id.star_btn: {

                    // The toggle result updates the title through starOrUnstarSuccess. The
                    // subscription is tracked so it is cancelled if the view is destroyed first.
                    compositeSubscription.add(viewModel.starOrUnStarConversation(conversationContext)
                            .subscribe(
                                    target -> starOrUnstarSuccess(target),
                                    err -> operateError(err)
                            ));
                }
                break;

                case R.id.invite_btn:
                    if (actionListener != null) {
                        actionListener.onInviteGroupMember();
                    }
                    break;

                case R.id.setting_btn:
                    // The tag lookup stops a quick double tap from stacking a second leave dialog.
                    if (getFragmentManager().findFragmentByTag(LeaveGroupDialog.TAG) == null) {
                        // Setting the target fragment lets the dialog reach this fragment's view
                        // model and profile.
                        LeaveGroupDialog dialog = LeaveGroupDialog.newInstance(ConversationSettingFragment.this);
                        getFragmentManager().beginTransaction().add(dialog, LeaveGroupDialog.TAG).commit();
                    }
                    break;
            }
        }
    }

    final void starOrUnstarSuccess(Pinable profile) {
        // The title shows the action still available. For example, isPinned true gives
        // un_star_conversation. The context is updated to the same pinned state.
        starButton.setTitle(profile.isPinned() ? R.string.un_star_conversation : R.string.star_conversation);
        conversationContext.setStarred(profile.isPinned());
    }

    final void operateError(Throwable throwable) {
        // The error is cast to MessagingException without a check, then mapped to a localized
        // message and shown as a short toast.
        MessagingException messagingException = ((MessagingException) throwable);
        String errorStr = MessagingExceptionStrings.getErrorString(getActivity(), messagingException);
        Toast.makeText(getActivity(), errorStr, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The Context handed to onAttach is the host, which may offer the invite and left
        // callbacks.
        if (activity instanceof ActionListener) {
            actionListener = (ActionListener) activity;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here and again in onHiddenChanged, because another fragment may change
        // it while this one is hidden.
        getActivity().setTitle(R.string.conversation_setting_title);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        actionListener = null;
    }

    @Override
    public void onDestroyView() {
        // Pending profile edits are pushed before the view model is detached from the view, so the
        // order of these two calls matters.
        groupProfileView.updateProfile();
        groupProfileView.setViewModel(null);
        super.onDestroyView();
        // viewModel is still null if the session never connected.
        if (viewModel != null) {
            viewModel.unSubscribe();
            viewModel = null;
        }
        compositeSubscription.clear();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) getActivity().setTitle(R.string.conversation_setting_title);
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {

        TeamSession teamSession = sessionService.getTeamSession();
        // A new view model is built on each connection from the session's team session.
        viewModel = new TeamAdminViewModel(teamSession);

        groupProfileView.setViewModel(viewModel);

        compositeSubscription.add(
                viewModel.getProfile(conversationContext.getTargetId(), conversationContext.getTargetType())
                        .subscribe(profile -> bindModel(profile),
                                err -> {
                                    // Only MessagingException errors are shown. Any other error
                                    // from the profile load is dropped without a message.
                                    if (err instanceof MessagingException) {
                                        operateError(err);
                                    }
                                })
        );
        // The view model is subscribed only after the profile request has been set up.
        viewModel.subscribe();
    }

    final void bindModel(ConversationProfile profile) {
        conversationProfile = profile;
        // Only group profiles set up the leave button, divider, star visibility and group view. A
        // user profile only gets its star title. Premier groups keep the layout's default
        // visibility.
        if (!profile.isUserProfile()) {
            GroupProfile groupProfile = (GroupProfile) profile;
            if (!groupProfile.isPremier()) {
                leaveButton.setVisibility(View.VISIBLE);
                archiveButton.showDivider(true);
                starButton.setVisibility(View.VISIBLE);
            }
            groupProfileView.bindProfile(groupProfile);
        }
        starButton.setTitle(profile.isPinned() ? R.string.un_star_conversation : R.string.star_conversation);
    }

    /**
     * It is a static nested class, so the framework can recreate it with its no-argument
     * constructor. It reaches the settings fragment only through getTargetFragment.
     */
    public static class LeaveGroupDialog extends DialogFragment {
        public static final String TAG = "LeaveGroupDialog";

        public static LeaveGroupDialog newInstance(ConversationSettingFragment fragment) {
            LeaveGroupDialog dialog = new LeaveGroupDialog();
            dialog.setTargetFragment(fragment, 0);
            return dialog;
        }


        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            String title = context.getString(R.string.leave_group_dialog_title);
            String msg = context.getString(R.string.leave_group_dialog_msg);
            // This is the fragment passed to newInstance through setTargetFragment.
            ConversationSettingFragment fragment = (ConversationSettingFragment) getTargetFragment();

            SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
            dialog.setTitleText(title);
            dialog.setContentText(msg);
            dialog.setConfirmText(getResources().getString(R.string.confirm_action));
            dialog.setCancelText(getResources().getString(R.string.cancel_action));
            dialog.setConfirmClickListener(sweetAlertDialog -> {
                // The dialog closes before the request starts, so the result is reported by toast
                // rather than in the dialog.
                dismiss();
                // Results are observed on the main thread because both handlers show toasts
                // through the activity. The subscription is added to the fragment's
                // compositeSubscription, so destroying the fragment's view cancels it.
                Observable<GroupProfile> observable = fragment.viewModel.leaveGroup((GroupProfile) fragment.conversationProfile)
                        .observeOn(AndroidSchedulers.mainThread());

                fragment.compositeSubscription.add(observable.subscribe(
                        profile -> fragment.leaveGroupSuccess((Pinable) profile),
                        fragment::leaveGroupFailed));
            });
            // Cancel only closes the dialog and leaves no side effects.
            dialog.setCancelClickListener(sweetAlertDialog -> dismiss());

            return dialog;
        }
    }

    private void leaveGroupSuccess(Pinable profile) {
        // A toast names the group that was left, then the host receives its target id.
        Toast.makeText(getActivity(), "成功退出 " + profile.getName(), Toast.LENGTH_SHORT).show();
        if (actionListener != null) {
            actionListener.onGroupLeft(profile.getTargetId());
        }
    }

    private void leaveGroupFailed(Throwable throwable) {
        // The raw exception message is the fallback reason. A MessagingException is replaced by
        // its localized string, and either value fills the leave_group_failed format.
        String reason = throwable.getMessage();
        if (throwable instanceof MessagingException) {
            MessagingException exception = (MessagingException) throwable;
            reason = MessagingExceptionStrings.getErrorString(getActivity(), exception);
        }

        String errorMsg = getActivity().getString(R.string.leave_group_failed, reason);

        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
    }
}
