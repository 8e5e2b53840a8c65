/*
 * Runs the settings screen: it shows the signed-in user and the state of the mailbox, and routes
 * taps to profile editing, password change, mailbox setup, colleague invites, web pages and
 * logout. Taps on all nine items feed one merged click stream, which onViewClick handles. When the
 * IM session service connects, the fragment listens for a local profile-update broadcast and for
 * mailbox deletions, loads the current user and binds the views. Both mailbox flows return under
 * REQUEST_CONFIGURE_MAIL; on success the mail session is closed and woken again, with this
 * fragment as its observer. onDestroyView clears the shared subscriptions and unbinds the session.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.commonui.swipeback.SwipeBack;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.MailboxSession;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.ui.activities.BrowserActivity;
import com.valnonix.slim.im.ui.activities.ColleagueInviteActivity;
import com.valnonix.slim.im.ui.activities.UserProfileActivity;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupChooseProvider;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupConfigureMailbox;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.views.AppSettingItem;

import rx.Observable;
import rx.Observer;
import rx.android.content.ContentObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class SettingsFragment extends ImServiceBasedFragment implements Observer<MailboxSession> {

    /**
     * Argument key: newInstance stores the profile under it and onCreate reads it back.
     */
    public static final String ARG_USER_PROFILE = "user_profile";

    /**
     * One request code serves both the add-mailbox and the edit-mailbox flow, so onActivityResult
     * treats their results the same way.
     */
    private static final int REQUEST_CONFIGURE_MAIL = 100;

    /**
     * Holds the broadcast, mailbox-delete and mail-wakeup subscriptions; clearing it in
     * onDestroyView stops those callbacks from reaching views that no longer exist.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    private AppSettingItem mailboxItem;

    private AppSettingItem userProfileItem;

    private View mailboxMgrView;

    /**
     * First filled from the arguments, then replaced by the team session's current user once the
     * service connects. It may be null before that, which bindModel checks.
     */
    private UserProfile userProfile;

    private String privacyTitle;

    private String aboutTitle;

    private String feedbackTitle;

    /**
     * Set only when the host context implements ActionListener; it is null otherwise and after
     * onDetach.
     */
    private ActionListener actionListener;

    public static SettingsFragment newInstance(UserProfile userProfile) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_USER_PROFILE, userProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created without newInstance; userProfile then
        // stays null until the session connects.
        if(getArguments() != null) {
            userProfile = getArguments().getParcelable(ARG_USER_PROFILE);
        }
        getActivity().setTitle(R.string.app_setting_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userProfileItem = UiUtilities.getView(view, R.id.user_profile_settings);
        View logout = UiUtilities.getView(view, R.id.app_settings_logout);
        View resetPassword = UiUtilities.getView(view, R.id.modify_password_item);
        mailboxMgrView = UiUtilities.getView(view, R.id.app_settings_add_mailbox);
        mailboxItem = UiUtilities.getView(view, R.id.app_settings_mailbox);

        View inviteColleague = UiUtilities.getView(view, R.id.app_settings_invite_colleague);
        View about = UiUtilities.getView(view, R.id.app_settings_about);
        View privacy = UiUtilities.getView(view, R.id.app_settings_privacy);
        View feedback = UiUtilities.getView(view, R.id.app_settings_feedback);
        // Adding a settings item means adding its view to this merge and a case for its id in
        // onViewClick.
        Observable.merge(ViewObservable.clicks(about),
                ViewObservable.clicks(privacy),
                ViewObservable.clicks(feedback),
                ViewObservable.clicks(inviteColleague),
                ViewObservable.clicks(logout),
                ViewObservable.clicks(mailboxMgrView),
                ViewObservable.clicks(mailboxItem),
                ViewObservable.clicks(userProfileItem),
                ViewObservable.clicks(resetPassword))
                .subscribe(this::onViewClick);
        Activity activity = getActivity();
        // Only AbstractActivity hosts have a SwipeBack. The listener returns true only when the
        // moving view is this fragment's root view.
        if(activity instanceof AbstractActivity) {
            SwipeBack swipeBack = ((AbstractActivity)activity).getSwipeBack();
            swipeBack.setOnInterceptMoveEventListener((v, delta, x, y) -> v == view);
        }

        // Cached here as the page titles that onViewClick passes to BrowserActivity.
        aboutTitle = getResources().getString(R.string.app_settings_about);
        privacyTitle = getResources().getString(R.string.app_settings_privacy);
        feedbackTitle = getResources().getString(R.string.app_settings_feedback);
        // The item views are looked up above before the session is bound, because bindModel in
        // onImSessionConnected writes to them.
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() unsubscribes all members but leaves the final CompositeSubscription usable, so a
        // recreated view can add to it again; unsubscribe() would not allow that.
        compositeSubscription.clear();
        unbindSession();
    }

    @Override
    protected void onImSessionConnected(ImSessionService sessionService) {
        super.onImSessionConnected(sessionService);
        // Each profile-update broadcast rebinds the whole model.
        IntentFilter iFlt = new IntentFilter("com.valnonix.slim.im.device.update_profile");
        compositeSubscription.add(ContentObservable.fromLocalBroadcast(getActivity(), iFlt)
        .subscribe(this::handleIntent));

        // Delivered on the main thread because onMailboxDelete changes view visibility and enabled
        // state.
        compositeSubscription.add(getDeviceSession()
                .mailboxDelete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMailboxDelete));

        // The session's current user replaces any profile that came from the arguments.
        userProfile = getTeamSession().getCurrentUser();
        bindModel();
    }

    /**
     * Gives the same result as the no-mailbox branch of addMailboxItem: the mailbox row is hidden
     * and the add entry is enabled again.
     */
    final void onMailboxDelete(MailboxProfile profile) {
        mailboxItem.setVisibility(View.GONE);
        mailboxMgrView.setEnabled(true);
    }

    /**
     * The intent's contents are ignored; bindModel rereads the device session and the userProfile
     * field.
     */
    final void handleIntent(Intent intent) {
        bindModel();
    }

    //处理页面的跳转结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the mailbox request code is handled. A cancelled result leaves the mailbox UI
        // unchanged.
        switch (requestCode) {
            case REQUEST_CONFIGURE_MAIL:
                if(resultCode == Activity.RESULT_OK) {
                    emailMailService();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the mail session, then wakes it up again. If there is no team session, nothing runs
     * and no snackbar appears. onCompleted refreshes the row and reports success, onError reports
     * failure, and onNext ignores emitted sessions.
     */
    private void emailMailService() {
        TeamSession teamSession = getTeamSession();
        if(teamSession != null) {
            teamSession.mailSession().close();
            compositeSubscription.add(teamSession.mailSession()
                    .wakeup()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this));
        }
    }

    @Override
    public void onCompleted() {
        // Rereads the device session, so the row shows the address of the mailbox that was just
        // configured.
        addMailboxItem();
        ViewUtils.getSnackBar(
                mailboxMgrView, R.string.app_settings_mailbox_enabled_successfully, Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onError(Throwable e) {
        ViewUtils.getSnackBar(
                mailboxMgrView, R.string.app_settings_mailbox_enabled_failed, Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onNext(MailboxSession mailboxSession) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement ActionListener, the password item does nothing.
        if(context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        actionListener = null;
    }

    final void onViewClick(OnClickEvent event) {
        //处理界面事件
        if(event.view() == null) {
            return;
        }

        // Every id merged in onViewCreated has a case here.
        switch (event.view().getId()) {
            case R.id.user_profile_settings:
                UserProfileActivity.editProfile(this,userProfile);
                break;
            case R.id.modify_password_item:
                onModifyPassword(userProfile);
                break;
            case R.id.app_settings_mailbox:
                onEditSettingsForMailbox();
                break;
            case R.id.app_settings_add_mailbox:
                onAddMailbox();
                break;
            case R.id.app_settings_invite_colleague:
                ColleagueInviteActivity.inviteColleague(getActivity());
                break;
            case R.id.app_settings_about:
                // About, privacy and feedback each open a fixed page in BrowserActivity, using the
                // titles cached in onViewCreated.
                BrowserActivity.launchURL(getActivity(), "http://vendor.example/app/about.html", aboutTitle);
                break;
            case R.id.app_settings_privacy:
                BrowserActivity.launchURL(getActivity(), "http://vendor.example/app/privacy.html", privacyTitle);
                break;
            case R.id.app_settings_feedback:
                BrowserActivity.launchURL(getActivity(), "http://vendor.example/app/feedback.html", feedbackTitle);
                break;
            case R.id.app_settings_logout:
                // Logout sends the close-connection action through startService, then finishes the
                // host activity.
                startService("com.valnonix.slim.im.service.ACTION_CLOSE_CONNECTION");
                getActivity().finish();
                break;
        }
    }

    private void onEditSettingsForMailbox() {
        // With no default account nothing happens. Otherwise the mailbox settings screen opens in
        // return-to-caller mode, filled with the default mailbox, and reports back under
        // REQUEST_CONFIGURE_MAIL.
        AbstractActivity activity = (AbstractActivity)getActivity();
        Account account = AccountUtils.getDefaultAccount(activity);
        if(account != null) {
            SetupData setupData = new SetupData(SetupData.FLOW_MODE_RETURN_TO_CALLER, account.getId());
            setupData.setMailboxProfile(getDeviceSession().getDefaultMailbox());
            AccountSetupConfigureMailbox.actionMailboxSettingsWithResult(this, setupData, REQUEST_CONFIGURE_MAIL);
            // Called right after the launch so the slide transition applies to the activity just
            // started.
            getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
        }
    }

    private void onAddMailbox() {
        Account account = AccountUtils.getDefaultAccount(getActivity());
        if(account != null) {
            AccountSetupChooseProvider.actionChooseProviderWithResult(this, account.getId(), REQUEST_CONFIGURE_MAIL);
            getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
        }
    }

    public void onModifyPassword(UserProfile userProfile) {
        // Delegates to the host; it does nothing when there is no listener.
        if(actionListener != null) {
            actionListener.onModifyPassword(userProfile);
        }
    }

    /**
     * Switches between two states. With a mailbox, the row is visible with its address and the add
     * entry is disabled; without one, the row is hidden and the add entry is enabled. At most one
     * mailbox can be added from this screen.
     */
    private void addMailboxItem() {
        if(getDeviceSession().hasMailbox()) {
            mailboxItem.setVisibility(View.VISIBLE);
            MailboxProfile mailbox = getDeviceSession().getDefaultMailbox();
            mailboxItem.setSubTitle(mailbox.address);
            mailboxMgrView.setEnabled(false);
        } else {
            mailboxItem.setVisibility(View.GONE);
            mailboxMgrView.setEnabled(true);
        }
    }

    private void bindModel() {
        addMailboxItem();

        // With a null profile, only the mailbox part is bound and the profile row keeps its old
        // content.
        if(userProfile != null) {
            userProfileItem.setTitle(userProfile.name);
            // An empty first name leaves the existing subtitle in place.
            if(!TextUtils.isEmpty(userProfile.firstName)) {
                userProfileItem.setSubTitle(userProfile.firstName);
            }

            // The avatar URL is built from the account server in preferences and the profile; the
            // placeholder shows while Glide loads it.
            String accountServer = SlimApp.get(getActivity()).preferences().getAccountServer();
            Glide.with(this)
                    .load(Resources.getAvatarUrl(accountServer, userProfile))
                    .placeholder(R.drawable.user_avatar_empty)
                    .crossFade()
                    .into(userProfileItem.getIconView());
        }
    }

    /**
     * Implemented by the host activity, which handles password changes; the fragment only forwards
     * them.
     */
    public interface ActionListener {
        void onModifyPassword(UserProfile userProfile);
    }
}
