/*
 * Lists the conversations of one folder chosen by a ConversationContext argument, inflated under
 * its own theme. After the view is created, it selects that context in the navigation, sets the
 * activity title and binds the IM session. Once connected, it waits for the first team session to
 * wake up and requests that wakeup through the service. On the UI handler it then builds a
 * FolderConversationViewModel for the context's target id and hands it to the view. onDestroyView
 * reverses this: it unbinds, clears subscriptions, detaches and unsubscribes the view model, and
 * deselects the context.
 */
package com.valnonix.slim.im.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.NavigationController;
import com.valnonix.slim.im.viewmodels.ConversationMgrViewModel;
import com.valnonix.slim.im.viewmodels.mail.FolderConversationViewModel;
import com.valnonix.slim.im.views.SlimBoxMessageView;
import com.valnonix.slim.widgets.renderers.Renderers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class FolderConversationFragment extends ImServiceBasedFragment {

    /**
     * Holds the team-wakeup subscription; cleared in onDestroyView.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Logger logger = LoggerFactory.getLogger(FolderConversationFragment.class);

    private static final String ARGUMENT_SECTION = "CONVERSATION_SECTION";

    SlimBoxMessageView slimBoxMessageView;
    /*package*/ ConversationMgrViewModel viewModel;
    private ConversationContext conversationContext;

    public static FolderConversationFragment newInstance(ConversationContext section) {
        FolderConversationFragment fragment = new FolderConversationFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(ARGUMENT_SECTION, section);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.conversationContext = getArguments().getParcelable(ARGUMENT_SECTION);
        }

        logger.info("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // Wrapping the activity in a ContextThemeWrapper makes the inflated layout use
        // SlimBoxAppTheme instead of the activity's theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.SlimBoxAppTheme);
        LayoutInflater localInflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = localInflater.inflate(
                R.layout.fragment_slim_box,
                container,
                false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.conversationContext != null) {
            // select this context in the navigation
            NavigationController.getInstance(getActivity()).selectContext(this.conversationContext);
            getActivity().setTitle(this.conversationContext.getName());
        }

        this.slimBoxMessageView = UiUtilities.getView(view, R.id.slim_box_container);
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindSession();
        subscriptions.clear();

        if(viewModel != null) {
            slimBoxMessageView.setViewModel(null);
            viewModel.unSubscribe();
            viewModel = null;
        }

        // deselect status
        NavigationController.getInstance(getActivity()).deselectContext(this.conversationContext);

        logger.info("onDestroyView");
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindSession();
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        subscriptions.add(
                sessionService.teamWakeup()
                        .take(1)
                        .subscribe(new Action1<TeamSession>() {
                            @Override
                            public void call(TeamSession session) {
                                onTeamWakeup(session);
                            }
                        })
        );

        // The wakeup subscription is already in place when this action is sent to the service.
        startService("com.valnonix.slim.im.service.ACTION_WAKEUP_TEAM_SESSION");
    }

    /*package*/ void onTeamWakeup(final TeamSession teamSession) {
        // Posted to the UI handler so view work runs on the main thread; if the view was destroyed
        // before the post runs, the session is dropped.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                logger.debug("TeamSession wakeup successfully: {}", teamSession);
                // teach renderers how to resolve team session
                Renderers.MENTION_TRANSFORMER.setTeamSession(teamSession);

                FolderConversationViewModel viewModel = new FolderConversationViewModel(teamSession);
                // The folder shown is the context's target id, so conversationContext must be set
                // by this point.
                viewModel.changeFolder(conversationContext.getTargetId());
                // Kept in the field so onDestroyView can detach and unsubscribe it.
                FolderConversationFragment.this.viewModel = viewModel;

                slimBoxMessageView.setViewModel(viewModel);
                viewModel.subscribe();
            }
        });
    }
}
