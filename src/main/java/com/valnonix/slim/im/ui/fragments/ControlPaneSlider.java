/*
 * Side panel for the current conversation that turns button actions from its view model into
 * screens: message lists filtered by kind, member invitation and conversation settings. The
 * conversation comes from setConversation or from saved state. bindViewModel builds the view model
 * only when the conversation and a team session are both present, and unbindViewModel, which also
 * runs on detach, reverses that. Members returned in an invite result are added directly to the
 * panel view.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.ui.activities.ConversationSettingsActivity;
import com.valnonix.slim.im.ui.activities.MemberInviteActivity;
import com.valnonix.slim.im.ui.activities.TeamMessageActivity;
import com.valnonix.slim.im.viewmodels.ControlPaneViewModel;
import com.valnonix.slim.im.viewmodels.message.MessageViewConfig;
import com.valnonix.slim.im.views.ControlPanelView;

import java.util.ArrayList;

import rx.subscriptions.CompositeSubscription;

public class ControlPaneSlider extends ImServiceBasedFragment {
    private static final String KEY_CURRENT_CHAT_PROFILE = "current_chat_profile";
    private static final int REQUEST_MEMBER_INVITE = 100;

    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private ControlPanelView controlPanelView;
    private ControlPaneViewModel viewModel;
    private ConversationContext conversationContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the conversation saved in onSaveInstanceState, so the panel keeps it across
        // recreation without another setConversation call.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_CHAT_PROFILE)) {
            conversationContext = savedInstanceState.getParcelable(KEY_CURRENT_CHAT_PROFILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_control_pane, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        controlPanelView = UiUtilities.getView(view, R.id.control_pane);
    }

    /**
     * Must be called before bindViewModel for a model to be built; it does not rebuild a model
     * that is already bound.
     */
    public void setConversation(ConversationContext section) {
        this.conversationContext = section;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bindSession();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unbindViewModel();
    }

    /**
     * Does nothing while the conversation or team session is missing. The view must already exist,
     * because controlPanelView is only set in onViewCreated.
     */
    public void bindViewModel() {
        TeamSession teamSession = getTeamSession();
        if (null != conversationContext && null != teamSession) {
            this.viewModel = new ControlPaneViewModel(teamSession, conversationContext);
            controlPanelView.setViewModel(this.viewModel);
            compositeSubscription.add(this.viewModel.onViewAction()
                    .subscribe(this::onViewActionGot)
            );
        }
    }

    public void unbindViewModel() {
        // Clearing first stops action events before the model is unsubscribed and detached from
        // the view.
        compositeSubscription.clear();

        if (null != viewModel) {
            viewModel.unSubscribe();
            viewModel = null;
            controlPanelView.setViewModel(null);
        }
    }

    private void viewMessages(View view) {
        if (null != view) {
            // Every list opened here is uncombined and in descending order; only the view type
            // depends on which button was pressed.
            MessageViewConfig config = new MessageViewConfig();
            config.context = conversationContext;

            switch (view.getId()) {
                case R.id.view_all_files_btn:
                    config.viewType = MessageViewConfig.ViewType.File;
                    break;
                case R.id.view_stars_btn:
                    config.viewType = MessageViewConfig.ViewType.StarCurrent;
                    break;
                case R.id.view_highlight_btn:
                    config.viewType = MessageViewConfig.ViewType.Highlight;
                    break;
                case R.id.view_mentions_btn:
                    // A user target gets the MentionGlobalOnly view; any other target type gets
                    // MentionCurrent.
                    if (conversationContext.getTargetType() == PinableTargetType.User) {
                        config.viewType = MessageViewConfig.ViewType.MentionGlobalOnly;
                    } else {
                        config.viewType = MessageViewConfig.ViewType.MentionCurrent;
                    }
                    break;
            }
            config.combineable = false;
            config.order = MessageViewConfig.Order.Desc;
            TeamMessageActivity.viewMessages(getActivity(), config);
        }
    }

    private void showConversationSetting() {
        // Launched with the same request code as the invite screen, so its result goes through the
        // same branch in onActivityResult.
        ConversationSettingsActivity.showConversationSettingForResult(this, REQUEST_MEMBER_INVITE, conversationContext);
    }

    private void inviteMember() {
        MemberInviteActivity.inviteForResult(this, REQUEST_MEMBER_INVITE, conversationContext);
    }

    /**
     * Routes each action view by id; a null view or an unlisted id is ignored.
     */
    final void onViewActionGot(View view) {
        if (null != view) {
            switch (view.getId()) {
                case R.id.add_member_btn:
                    inviteMember();
                    break;
                case R.id.view_all_files_btn:
                case R.id.view_stars_btn:
                case R.id.view_highlight_btn:
                case R.id.view_mentions_btn:
                    viewMessages(view);
                    break;
                case R.id.setting_btn:
                    showConversationSetting();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MEMBER_INVITE:
                // Members are added only for an OK result whose data carries the invitees list;
                // any other result leaves the panel unchanged.
                if (resultCode == Activity.RESULT_OK && null != data && data.hasExtra("invitees")) {
                    ArrayList<UserProfile> members = data.getParcelableArrayListExtra("invitees");
                    controlPanelView.addMembers(members);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; onCreate then restores null, because the key is present.
        outState.putParcelable(KEY_CURRENT_CHAT_PROFILE, this.conversationContext);
    }
}
