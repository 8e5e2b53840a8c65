/*
 * Shows the home box, a SlimBoxMessageView with a floating action menu, under its own theme. When
 * the IM session service connects, it waits for the first team-session wakeup, builds a
 * SlimBoxViewModel, sends its action events to onActionSent and attaches the model to the view.
 * The actions open conversation search, colleague invites, group creation or mail compose; search
 * and group creation report back through onActivityResult. The public menu helpers let the host
 * drive the menu and return false when the fragment or its view is not ready.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.ColleagueInviteActivity;
import com.valnonix.slim.im.ui.activities.GroupCreationActivity;
import com.valnonix.slim.im.ui.activities.SearchActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.viewmodels.ConversationMgrViewModel;
import com.valnonix.slim.im.viewmodels.SlimBoxViewModel;
import com.valnonix.slim.im.views.SlimBoxMessageView;
import com.valnonix.slim.mail.compose.ComposeActivity;
import com.valnonix.slim.widgets.renderers.Renderers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.android.view.OnClickEvent;
import rx.subscriptions.CompositeSubscription;

public class SlimBox extends ImServiceBasedFragment {

    /**
     * Request code for group creation; on success its result intent is launched.
     */
    private static final int REQUEST_CREATE_CONVERSATION = 100;

    /**
     * Request code for the conversation search; on success the chosen conversation is opened.
     */
    private static final int REQUEST_SEARCH_CONVERSATION = 101;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Logger logger = LoggerFactory.getLogger(SlimBox.class);
    /**
     * Set in onViewCreated; null before then, which the public helpers check.
     */
    SlimBoxMessageView slimBoxMessageView;
    /**
     * Null until the first team wakeup. It is only ever created as a SlimBoxViewModel, which the
     * cast in onComposeEmail relies on.
     */
    ConversationMgrViewModel viewModel;

    public static SlimBox newInstance() {
        return new SlimBox();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through a ContextThemeWrapper, so it takes SlimBoxAppTheme
        // instead of the activity's theme.
        inflater = (LayoutInflater) new ContextThemeWrapper(getActivity(), R.style.SlimBoxAppTheme)
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.fragment_slim_box, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        slimBoxMessageView = UiUtilities.getView(view, R.id.slim_box_container);
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindSession();
        subscriptions.clear();
        // A view model exists only if a wakeup arrived. It is first detached from the view and
        // then unsubscribed.
        if(viewModel != null) {
            slimBoxMessageView.setViewModel(null);
            viewModel.unSubscribe();
        }
    }

    public boolean showMenuButtons(boolean animate) {
        // Returns false if the fragment is not added or has no view; otherwise it returns what the
        // view reports.
        return isAdded() && slimBoxMessageView != null && slimBoxMessageView.showMenuButtons(animate);
    }

    public boolean dismissMenuButtons(boolean animate) {
        return isAdded() && slimBoxMessageView != null && slimBoxMessageView.dismissMenuButtons(animate);
    }

    public boolean closeMenu(boolean animate) {
        return isAdded() && slimBoxMessageView != null && slimBoxMessageView.closeActionMenu(animate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the items each time the fragment resumes.
        updateUI();
    }

    public void updateUI() {
        if(isAdded() && slimBoxMessageView != null) {
            slimBoxMessageView.updateItems();
        }
    }
    //操作按钮的点击处理
    final void onActionSent(OnClickEvent event) {
        View v = event.view();
        // Ids without a case are ignored.
        switch (v.getId()) {
            case R.id.view_conversations_fab:
                onViewConversations();
                break;
            case R.id.invite_colleague_fab:
                onInviteColleague();
                break;
            case R.id.create_group_fab:
                onCreateGroup();
                break;
            case R.id.compose_email_fab:
                onComposeEmail();
                break;
            default:
                break;
        }
    }

    private void onInviteColleague() {
       //邀请同事的点击响应
        ColleagueInviteActivity.inviteColleague(getActivity());
    }

    private void onViewConversations() {
      //查看会话
        SearchActivity.categorySearchForResult(
                this, new SearchConfig(33), REQUEST_SEARCH_CONVERSATION);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_no_fade);
    }

    private void onComposeEmail() {
    //邮件写信
        Account account = AccountUtils.getDefaultAccount(getActivity());
        // Does nothing, with no toast, when there is no default account or before the first wakeup
        // has built the view model.
        if(account != null && viewModel != null ) {
            SlimBoxViewModel slimBoxViewModel = (SlimBoxViewModel) viewModel;
            Activity activity = getActivity();
            // Without mail enabled, a toast is shown instead of opening the composer.
            if(!slimBoxViewModel.isMailEnabled()) {
                Toast.makeText(activity, R.string.app_settings_mailbox_no_mailbox, Toast.LENGTH_SHORT).show();
            } else {
                ComposeActivity.compose(activity, account);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_no_fade);
            }
        }
    }

    private void onCreateGroup() {
        // Starts group creation from an empty GroupProfile.
        GroupProfile groupProfile = new GroupProfile();
        GroupCreationActivity.createGroupWithResult(this, REQUEST_CREATE_CONVERSATION,groupProfile);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_no_fade);
    }

    private void enterConversationPage(Intent data) {
        // The search screen returns the conversation in the "search_result_extra" extra;
        // enterConversation opens it.
        ConversationProfile conversation
                = data.getParcelableExtra("search_result_extra");
        AccountUtils.enterConversation(getActivity(), conversation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CREATE_CONVERSATION:
                if(resultCode == Activity.RESULT_OK) {
                    // The intent returned by group creation is itself started as the next
                    // activity.
                    getActivity().startActivity(data);
                }
                break;
            case REQUEST_SEARCH_CONVERSATION:
                if(resultCode == Activity.RESULT_OK) {
                    enterConversationPage(data);
                }
                break;
        }
    }

    @Override
    protected void onImSessionConnected(ImSessionService sessionService) {
        super.onImSessionConnected(sessionService);
        subscriptions.add(
                sessionService
                .teamWakeup()
                .take(1)
                .subscribe(this::onTeamWakeup));
    }
   //团队会话连接
    final void onTeamWakeup(TeamSession session) {
        logger.debug("TeamSession wakeup successfully: {}", session);
        // Gives the shared static mention transformer this team session, for mention rendering.
        Renderers.MENTION_TRANSFORMER.setTeamSession(session);
        viewModel = new SlimBoxViewModel(getDeviceSession(), session);
        // The event subscription sits in subscriptions, so clearing it in onDestroyView stops
        // action dispatch.
        subscriptions.add(viewModel
                .onEventReceived()
                .subscribe(this::onActionSent));
        slimBoxMessageView.setViewModel(viewModel);
        // subscribe is called last, after the events are hooked up and the view holds the model;
        // onDestroyView undoes it with unSubscribe.
        viewModel.subscribe();
    }
}
