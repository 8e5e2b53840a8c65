/*
 * Shows the messages around one given message, within that message's conversation. The message
 * arrives as a Parcelable argument. Once the view exists the session is bound, and the team
 * session is asked for the conversation matching the message's target and target type. The
 * conversation is posted to uiHandler, and only while the fragment is still added does it set the
 * activity title, build the view model and attach it to the view. Destroying the view unbinds the
 * session, drops pending subscriptions and detaches the view model.
 */
package com.valnonix.slim.im.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.viewmodels.message.ContextMessageViewModel;
import com.valnonix.slim.im.views.ContextMessageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subscriptions.CompositeSubscription;

public class ContextMessageFragment extends ImServiceBasedFragment {
    private static final String ARGUMENT_CONTEXT_MESSAGE = "context_message";
    private Message contextMessage;
    private ContextMessageViewModel messageViewModel;
    private ContextMessageView teamMessageView;

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Logger logger = LoggerFactory.getLogger(ContextMessageFragment.class);

    public static ContextMessageFragment newInstance(Message contextMessage) {
        ContextMessageFragment fragment = new ContextMessageFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARGUMENT_CONTEXT_MESSAGE, contextMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.contextMessage = getArguments().getParcelable(ARGUMENT_CONTEXT_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_context_messages, container, false);
        this.teamMessageView = UiUtilities.getView(view, R.id.context_messages_ll);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindSession();
        // Clearing stops a conversation lookup that is still in flight from delivering after the
        // view is gone.
        subscriptions.clear();

        if (this.messageViewModel != null) {
            this.messageViewModel.unSubscribe();
            teamMessageView.setViewModel(null);
            this.messageViewModel = null;
        }
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // Without a team session nothing is requested, and the view stays without a model.
        if (getTeamSession() != null) {
            subscriptions.add(sessionService.getTeamSession().conversationManager()
                    .getConversation(contextMessage.target,
                            PinableTargetType.fromString(contextMessage.targetType))
                    .subscribe(this::onConversationWakeup));
        }
    }

    final void onConversationWakeup(Conversation conversation) {
        // The conversation is posted to uiHandler so that title and view work run on that
        // handler's thread rather than on the thread that emitted it.
        uiHandler.post(() -> onConversationAvailable(conversation));
    }

    final void onConversationAvailable(Conversation conversation) {
        logger.info("conversation {} is available", conversation);
        logger.info("Let's rock and roll!!!\uD83D\uDE04, --> '{}'", conversation.getName());

        // The posted work can run after the fragment has been removed, when getActivity would
        // return null, so it stops here.
        if (!isAdded()) {
            logger.info("conversation {} is available, but fragment is not added", conversation);
            return;
        }
        CharSequence cachedActivityTitle = AccountUtils.getFormattedConversationName(getActivity(), conversation);
        getActivity().setTitle(cachedActivityTitle);

        this.messageViewModel = new ContextMessageViewModel(getTeamSession(), conversation, this.contextMessage);
        teamMessageView.setViewModel(this.messageViewModel);

        // The model is subscribed only after the view holds it.
        messageViewModel.subscribe();
    }
}
