/*
 * Shows the drawer that lists conversation sections under a header for the signed-in user, and
 * routes taps to the host activity or to follow-up screens. On attach the host must implement
 * ConversationCallbacks, and the fragment then binds the IM session service. Once connected, it
 * requests a device wakeup and handles the first device session: with a team it binds the profile
 * and requests a team wakeup, and without one it launches join-team setup. The first team session
 * builds a ConversationSectionViewModel for the list. Pause and resume toggle message watching in
 * the service while the session is open.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.EventController;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationContexts;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.FileActivity;
import com.valnonix.slim.im.ui.activities.SearchActivity;
import com.valnonix.slim.im.ui.activities.SettingsActivity;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupConfigureMailbox;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupJoinTeam;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.viewmodels.ConversationSectionViewModel;
import com.valnonix.slim.im.views.SectionHeaderView;
import com.valnonix.slim.im.views.SectionListView;

import rx.android.content.ContentObservable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class NavigationSlider extends ImServiceBasedFragment implements SectionListView.ConversationListCallbacks,
        EventController.TeamEventCallback, View.OnClickListener, View.OnLongClickListener {
    /**
     * Local broadcast action; on receipt the header re-reads the current user from the view model
     * rather than from the intent.
     */
    public static final String ACTION_UPDATE_PROFILE = "com.valnonix.slim.im.device.update_profile";
    /**
     * Request codes told apart in onActivityResult; REQUEST_CONFIGURE_MAIL has no case there, so
     * an OK result for it goes to the superclass.
     */
    private static final int REQUEST_USER_PROFILE_UPDATE = 102;
    private static final int REQUEST_SEARCH = 103;
    private static final int REQUEST_CREATE_TEAM = 104;
    private static final int REQUEST_CONFIGURE_MAIL = 105;

    /**
     * Contract the host activity must fulfil; onAttach throws IllegalArgumentException for any
     * other context.
     */
    public interface ConversationCallbacks {
        void onConversationSelected(ConversationContext section, boolean multiSelect);
    }

    private SectionListView sectionListView;
    private SectionHeaderView sectionHeaderView;
    private ConversationCallbacks listener;
    private ConversationSectionViewModel viewModel;
    /**
     * Profile last shown in the header; null until a device session with a team is bound, and it
     * gates opening settings from the header.
     */
    private UserProfile currentUser;

    /**
     * Holds the wakeup, profile-broadcast and log-upload subscriptions; cleared on detach and at
     * each session connect so a reconnect does not stack duplicate handlers.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Delegates to the list view, so it is only usable after onViewCreated has run.
     */
    public ConversationContext getCurrentContext() {
        return sectionListView.getSelectedSection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_section_list, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sectionListView = UiUtilities.getView(view, R.id.conversation_list_container);
        sectionHeaderView = UiUtilities.getView(view, R.id.user_profile_section);

        // Header click and long click both land in this fragment and are dispatched there by view
        // id.
        sectionListView.addOnItemClickListener(this);
        sectionHeaderView.setOnClickListener(this);
        sectionHeaderView.setOnLongClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SlimApp.get(context).getLifeCycleLogger().info("SectionFragment onAttach");
        if (context instanceof ConversationCallbacks) {
            this.listener = (ConversationCallbacks) context;
        } else {
            throw new IllegalArgumentException("The caller must implement ConversationListCallbacks!");
        }

        // The listener is set before binding, so session callbacks that select sections already
        // have a host to notify.
        this.bindSession();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SlimApp.get(getActivity()).getLifeCycleLogger().info("SectionFragment onDetach");
        this.listener = null;

        this.deRegisterNotificationController(this);

        // The list drops the view model before it is unsubscribed, so the list stops reading from
        // a model that is being torn down.
        this.sectionListView.setViewModel(null);
        if (this.viewModel != null) {
            this.viewModel.unSubscribe();
        }

        this.compositeSubscription.clear();
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        SlimApp.get(getActivity()).getLifeCycleLogger().info("SectionFragment onImSessionConnected");

        // The wakeup request goes out first; take(1) below means only the first device session per
        // connection is handled.
        this.startService("com.valnonix.slim.im.service.ACTION_WAKEUP_DEVICE_SESSION");

        this.registerNotificationController(this);

        this.compositeSubscription.clear();
        this.compositeSubscription.add(sessionService.deviceWakeup().take(1).subscribe(new Action1<DeviceSession>() {
            @Override
            public void call(DeviceSession deviceSession) {
                NavigationSlider.this.onDeviceWakeup(deviceSession);
            }
        }));

        this.compositeSubscription.add(sessionService.teamWakeup().take(1).subscribe(new Action1<TeamSession>() {
            @Override
            public void call(final TeamSession session) {
                NavigationSlider.this.onTeamWakeup(session);
            }
        }));

        // Profile-update broadcasts are only listened for while connected, and each one refreshes
        // the header through handleIntent.
        this.compositeSubscription.add(ContentObservable.fromLocalBroadcast(getActivity(),
                new IntentFilter(ACTION_UPDATE_PROFILE)).subscribe(new Action1<Intent>() {
            @Override
            public void call(Intent intent) {
                NavigationSlider.this.handleIntent(intent);
            }
        }));
    }

    /**
     * The intent's contents are ignored; before the team wakes, viewModel is null and nothing
     * changes.
     */
    final void handleIntent(Intent intent) {
        if (viewModel != null) {
            this.currentUser = viewModel.getCurrentUser();
            this.sectionHeaderView.bindProfile(this.currentUser);
        }
    }

    @Override
    public void handleTeamEvent(TeamEvent event) {
        if (viewModel != null) {
            viewModel.handleTeamEvent(event);
        }
    }

    @Override
    public void onConversationSelected(ConversationContext section, boolean isClicked) {
        // A "more" entry opens a screen chosen by sectionType: conversation search with a result,
        // the mailbox flow, or the file list without a result. A "more" entry of any other type
        // does nothing.
        if (ConversationContexts.isMoreEntry(section)) {
            if (section.sectionType == ConversationContext.FAVORITE_CONVERSATION) {
                SearchActivity.categorySearchForResult(this, new SearchConfig(33), REQUEST_SEARCH);
            } else if (section.sectionType == ConversationContext.FAVORITE_MAIL_FOLDER) {
                addMailboxOrSearchFolder(section);
            } else if (section.sectionType == ConversationContext.FAVORITE_FILE_FOLDER) {
                FileActivity.viewFiles(this, section);
            }
        } else if (listener != null) {
            this.listener.onConversationSelected(section, isClicked);
        }
    }

    /**
     * Three outcomes: source name, view model and mailbox all present gives a folder search;
     * mailbox disabled gives a toast and mailbox settings; a missing source name or view model
     * gives a toast and general settings, but only if the user is known.
     */
    private void addMailboxOrSearchFolder(ConversationContext section) {
        if (section.getSourceName() != null && viewModel != null) {
            if (viewModel.isMailboxEnabled()) {
                SearchActivity.categorySearchForResult(this, new SearchConfig(32768), REQUEST_SEARCH);
            } else {
                Toast.makeText(getContext(), R.string.app_settings_mailbox_need_update, Toast.LENGTH_SHORT).show();
                onEditSettingsForMailbox();
            }
        } else {
            Toast.makeText(getContext(), R.string.app_settings_mailbox_no_mailbox, Toast.LENGTH_SHORT).show();
            if (this.currentUser != null) {
                SettingsActivity.launchSettings(getActivity(), currentUser);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_no_fade);
            }
        }
    }

    private void onEditSettingsForMailbox() {
        // With no default account, nothing follows the "needs update" toast.
        Account account = AccountUtils.getDefaultAccount(getContext());
        if (account != null) {
            // The setup runs in return-to-caller mode for the default account and reports back
            // under REQUEST_CONFIGURE_MAIL.
            SetupData setupData = new SetupData(SetupData.FLOW_MODE_RETURN_TO_CALLER, account.getId());
            setupData.setMailboxProfile(getDeviceSession().getDefaultMailbox());
            AccountSetupConfigureMailbox.actionMailboxSettingsWithResult(this, setupData, REQUEST_CONFIGURE_MAIL);
            getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
        }
    }

    final void onDeviceWakeup(DeviceSession deviceSession) {
        SlimApp.get(getActivity()).getLifeCycleLogger().info("SectionFragment onDeviceWakeup");
        // Without a team, join-team setup opens; its OK result (REQUEST_CREATE_TEAM) re-runs
        // bindProfileAndWakeupTeam.
        if (deviceSession.hasTeam()) {
            this.bindProfileAndWakeupTeam();
        } else {
            Account account = AccountUtils.getDefaultAccount(getContext());
            if (account != null) {
                AccountSetupJoinTeam.actionJoinTeamWithResult(this, account.getId(), REQUEST_CREATE_TEAM);
            }
        }
    }

    /**
     * Re-checks hasTeam on the current device session, because it also runs after join-team setup
     * returns, when a team may still be absent. The team wakeup it starts is caught by the
     * teamWakeup subscription.
     */
    private void bindProfileAndWakeupTeam() {
        DeviceSession deviceSession = getDeviceSession();
        if (deviceSession != null && deviceSession.hasTeam()) {
            currentUser = deviceSession.getCurrentUser();
            this.sectionHeaderView.bindProfile(currentUser);

            this.startService("com.valnonix.slim.im.service.ACTION_WAKEUP_TEAM_SESSION");
        }
    }

    final void onTeamWakeup(TeamSession teamSession) {
        SlimApp.get(getActivity()).getLifeCycleLogger().info("SectionFragment onTeamWakeup");
        // The old view model is unsubscribed before it is replaced, so two models never feed the
        // list at once.
        if (this.viewModel != null) {
            this.viewModel.unSubscribe();
        }
        this.viewModel = new ConversationSectionViewModel(getDeviceSession(), teamSession);
        this.sectionListView.setViewModel(this.viewModel);
        this.viewModel.subscribe();
        //the fragment is in resumed state on team wakeup
        if (this.isResumed()) {
            // Sends the same end-watch request as onResume, so a team that wakes after resume is
            // still treated as being watched.
            this.startService("com.valnonix.slim.im.service.ACTION_END_WATCH_MESSAGES");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_profile_section:
                // Needs both an attached host and a known user; otherwise the click is ignored.
                if (listener != null && currentUser != null) {
                    SettingsActivity.launchSettings(getActivity(), currentUser);
                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_no_fade);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // A long press on the header counts as handled even when there is no view model yet and no
        // upload starts.
        boolean handled = true;
        switch (v.getId()) {
            case R.id.user_profile_section:
                if (viewModel != null) {
                    // The log directory is the package name under external storage: with external
                    // storage at /sdcard and package com.example, this gives
                    // /sdcard/com.example/logs.
                    String strLogPath = String.format("%s/%s/logs", Environment.getExternalStorageDirectory().toString(), getActivity().getPackageName());
                    // The upload subscription joins the composite, so detaching or reconnecting
                    // cancels a pending upload.
                    this.compositeSubscription.add(viewModel.uploadLog(strLogPath).subscribe(new Action1<Boolean>() {
                                                                                                 @Override
                                                                                                 public void call(Boolean uploaded) {
                                                                                                     handleUploadResult(uploaded);
                                                                                                 }
                                                                                             },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    handleError(throwable);
                                }
                            }));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    final void handleUploadResult(boolean uploaded) {
        Toast.makeText(getActivity(), "upload result : " + uploaded, Toast.LENGTH_SHORT).show();
    }

    final void handleError(Throwable throwable) {
        Toast.makeText(getActivity(), "upload error : " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is ignored entirely, including unknown request codes, which then never
        // reach the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_USER_PROFILE_UPDATE:
                    this.handleIntent(data);
                    break;
                case REQUEST_SEARCH:
                    enterConversationPage(data);
                    break;
                case REQUEST_CREATE_TEAM:
                    this.bindProfileAndWakeupTeam();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    public void enterConversationPage(Intent data) {
        // Reads the extra that SearchFragment.onItemSelected puts on its result intent.
        ConversationProfile conversationProfile = data.getParcelableExtra(SearchFragment.SEARCH_RESULT_EXTRA);
        AccountUtils.enterConversation(getActivity(), conversationProfile);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume and onPause form a pair: watching ends while the drawer is visible and starts
        // again when it leaves, but only once a session is open.
        if (isSessionOpened())
            this.startService("com.valnonix.slim.im.service.ACTION_END_WATCH_MESSAGES");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isSessionOpened())
            this.startService("com.valnonix.slim.im.service.ACTION_START_WATCH_MESSAGES");
    }
}
