/*
 * Displays a team conversation's messages in a TeamMessageView, configured by a MessageViewConfig
 * passed as a parcelable argument. Once the view exists the fragment binds the IM session. When
 * the session connects it fetches the conversation, then on the UI handler builds a
 * MessageViewModel for the configured view type, routes its message actions, attaches it to the
 * view and starts it. A menu can switch between current and global scope, and onDestroyView
 * unbinds and detaches everything.
 */
package com.valnonix.slim.im.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.FileDetailActivity;
import com.valnonix.slim.im.viewmodels.message.MessageViewConfig;
import com.valnonix.slim.im.viewmodels.message.MessageViewModel;
import com.valnonix.slim.im.viewmodels.message.MessageViewModels;
import com.valnonix.slim.im.views.TeamMessageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subscriptions.CompositeSubscription;

/**
 * 群组消息Fragment,可设置为显示多种样式消息
 */
public class TeamMessageFragment extends ImServiceBasedFragment {
    private static final String ARGUMENT_VIEW_CONFIG = "view_config";
    /**
     * Holds the conversation lookup and message-action subscriptions; onDestroyView calls clear,
     * which unsubscribes them but keeps the composite usable if the view is created again.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Logger logger = LoggerFactory.getLogger(TeamMessageFragment.class);
    /**
     * Read from the arguments in onCreate and changed in place by toggleViewType, so the same
     * instance is reconfigured each time.
     */
    private MessageViewConfig viewConfig;
    private MessageViewModel messageViewModel;
    private TeamMessageView teamMessageView;

    public static TeamMessageFragment newInstance(MessageViewConfig viewConfig) {
        TeamMessageFragment fragment = new TeamMessageFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARGUMENT_VIEW_CONFIG, viewConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The mentions menu is added only for view types whose isTeamable returns true.
        if (viewConfig.viewType.isTeamable()) {
            inflater.inflate(R.menu.menu_conversation_mentions, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.current_group_mention:
            case R.id.global_mention:
                // Both items are handled the same way: the tapped item's check state flips and the
                // scope toggles, whichever item was chosen.
                item.setChecked(!item.isChecked());
                toggleViewType();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void toggleViewType() {
        MessageViewConfig.ViewType viewType = viewConfig.viewType;
        MessageViewConfig.ViewType changeViewType = viewType;
        // Swaps Current and Global within the mention and star pairs, e.g. MentionCurrent becomes
        // MentionGlobal and StarGlobal becomes StarCurrent; any other type is kept unchanged, yet
        // the view is still reconfigured.
        if (viewType == MessageViewConfig.ViewType.MentionCurrent) {
            changeViewType = MessageViewConfig.ViewType.MentionGlobal;
        } else if (viewType == MessageViewConfig.ViewType.MentionGlobal) {
            changeViewType = MessageViewConfig.ViewType.MentionCurrent;
        } else if (viewType == MessageViewConfig.ViewType.StarCurrent) {
            changeViewType = MessageViewConfig.ViewType.StarGlobal;
        } else if (viewType == MessageViewConfig.ViewType.StarGlobal) {
            changeViewType = MessageViewConfig.ViewType.StarCurrent;
        }
        viewConfig.viewType = changeViewType;
        // Only the view is reconfigured; the existing view model, built for the earlier type,
        // stays attached.
        teamMessageView.configure(viewConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            viewConfig = getArguments().getParcelable(ARGUMENT_VIEW_CONFIG);
        }
    }

    private void startLoadConversation() {
        // With no team session nothing is loaded.
        if (getTeamSession() != null) {
            long targetId = viewConfig.context.getTargetId();
            PinableTargetType targetType = viewConfig.context.getTargetType();
            // Tracked in subscriptions so a lookup still pending when the view is destroyed is
            // cancelled.
            subscriptions.add(getTeamSession().conversationManager().getConversation(targetId, targetType)
                    .subscribe(conversation -> {
                        onConversationWakeup(conversation);
                    }));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_team_messages, container, false);
        teamMessageView = UiUtilities.getView(view, R.id.team_messages_ll);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding here, after onCreateView has set teamMessageView, means onImSessionConnected
        // never runs before the view exists.
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindSession();
        subscriptions.clear();
        // After the subscriptions are cleared, the view model is stopped, detached from the view
        // and dropped, so a later wakeup builds a fresh one.
        if (messageViewModel != null) {
            messageViewModel.unSubscribe();
            teamMessageView.setViewModel(null);
            messageViewModel = null;
        }
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        startLoadConversation();
    }

    final void onConversationWakeup(Conversation recentConversation) {
        logger.debug("chat session wakeup successfully!");
        // Posted to the UI handler because the conversation may be emitted off the main thread;
        // the getView check skips the work if the view was destroyed before the post ran.
        uiHandler.post(() -> {
            if (getView() == null) {
                return;
            }
            messageViewModel = MessageViewModels.createViewModel(viewConfig.viewType, getTeamSession(), recentConversation);
            subscriptions.add(messageViewModel.messageAction().subscribe(intent -> {
                doActionOnMessage(intent);
            }));
            // The view is given the model and configured before subscribe is called, so the view
            // is already attached when the model starts.
            teamMessageView.setViewModel(messageViewModel);
            teamMessageView.configure(viewConfig);
            messageViewModel.subscribe();
        });
    }

    final void doActionOnMessage(Intent intent) {
        // Only the "action_view_file" action (matched ignoring case) is handled, and only
        // File-type messages open the file detail screen; everything else is ignored.
        if (intent.getAction().equalsIgnoreCase("action_view_file")) {
            ConversationMessage conversationMessage = intent.getParcelableExtra("conversation_message_extra");
            if (conversationMessage.type == ConversationMessageType.File) {
                FileDetailActivity.viewFileDetail(getActivity(), viewConfig.context, conversationMessage);
            }
        }
    }
}
