/*
 * Shows search results inside an activity started for a result, using the SearchConfig passed in
 * its arguments to choose the results layout. After the session service connects, it subscribes to
 * the first team session and then asks the service to wake the team. That session backs a
 * SearchViewModel bound to the results view. Query text changes are forwarded to the view, and
 * picking a result returns it to the caller with RESULT_OK before the activity finishes.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.viewmodels.search.SearchViewModel;
import com.valnonix.slim.im.views.search.BaseSearchResultsView;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class SearchFragment extends ImServiceBasedFragment implements BaseSearchResultsView.OnItemSelectedListener,
        SearchView.OnQueryTextListener {

    private static final String ARGUMENT_SEARCH_CONFIG = "search_config";

    /**
     * Key under which the chosen result goes on the result intent; callers read it back with the
     * same key.
     */
    public static final String SEARCH_RESULT_EXTRA = "search_result_extra";

    private SearchViewModel searchViewModel;
    private SearchConfig searchConfig;

    private BaseSearchResultsView searchResultsView;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * The config travels in the arguments Bundle, so it is restored along with the fragment; the
     * Bundle is sized for that single entry.
     */
    public static SearchFragment newInstance(SearchConfig config) {
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(SearchFragment.ARGUMENT_SEARCH_CONFIG, config);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getArguments() != null) {
            // Read once here; onCreateView depends on it to pick a layout.
            searchConfig = this.getArguments().getParcelable(ARGUMENT_SEARCH_CONFIG);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.bindSession();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The session is unbound before subscriptions are cleared and the view model is torn down.
        unbindSession();
        this.subscriptions.clear();

        // Guarded because the view model exists only after a team wakeup.
        if (this.searchViewModel != null) {
            this.searchViewModel.unSubscribe();
            this.searchResultsView.setViewModel(null);
            this.searchViewModel = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Branch order matters: member-only, group-only and both outrank mail-folder and
        // team-message search. A config flagging members and mail folders, for example, gets the
        // member results layout.
        if (searchConfig.hasMemberSearch() && !searchConfig.hasGroupSearch()) {
            searchResultsView = (BaseSearchResultsView) inflater.inflate(R.layout.search_member_results_view, container, false);
        } else if (searchConfig.hasGroupSearch() && !searchConfig.hasMemberSearch()) {
            searchResultsView = (BaseSearchResultsView) inflater.inflate(R.layout.search_group_results_view, container, false);
        } else if (searchConfig.hasMemberSearch() && searchConfig.hasGroupSearch()) {
            searchResultsView = (BaseSearchResultsView) inflater.inflate(R.layout.search_results_view, container, false);
        } else if (searchConfig.hasMailFolderSearch()) {
            searchResultsView = (BaseSearchResultsView) inflater.inflate(R.layout.search_mail_folder_results_view, container, false);
        } else if (searchConfig.hasTeamMessageSearch()) {
            searchResultsView = (BaseSearchResultsView) inflater.inflate(R.layout.search_team_message_results_view, container, false);
        }

        searchResultsView.setOnItemSelectedListener(this);
        return searchResultsView;
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // Subscribes to the team wakeup before requesting it; take(1) ignores any later team
        // sessions.
        this.subscriptions.add(sessionService.teamWakeup().take(1).subscribe(new Action1<TeamSession>() {
            @Override
            public void call(TeamSession session) {
                SearchFragment.this.onTeamWakeup(session);
            }
        }));

        this.startService("com.valnonix.slim.im.service.ACTION_WAKEUP_TEAM_SESSION");
    }

    final void onTeamWakeup(TeamSession teamSession) {
        searchViewModel = new SearchViewModel(teamSession);
        // The config is set on the view before the view model, and the model subscribes last.
        searchResultsView.setConfig(searchConfig);
        searchResultsView.setViewModel(searchViewModel);
        searchViewModel.subscribe();
    }

    @Override
    public void onItemSelected(Object searchResultObject) {
        Intent intent = new Intent();

        // Only ConversationInfo and ConversationProfile are put on the intent; any other type
        // still returns RESULT_OK, but with no extra.
        if (searchResultObject instanceof ConversationInfo) {
            ConversationInfo conversationInfo = (ConversationInfo) searchResultObject;
            intent.putExtra(SEARCH_RESULT_EXTRA, conversationInfo);
        } else if (searchResultObject instanceof ConversationProfile) {
            ConversationProfile conversationProfile = (ConversationProfile) searchResultObject;
            intent.putExtra(SEARCH_RESULT_EXTRA, conversationProfile);
        }

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Nothing needs to be done on submit
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Before the results view exists, text changes are reported as not handled.
        return searchResultsView != null ? searchResultsView.onQueryTextChange(newText) : false;
    }
}
