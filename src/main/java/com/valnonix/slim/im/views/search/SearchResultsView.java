/*
 * Shows live search results in a sticky-header list as the user types, and hands a tapped result
 * to a registered listener. Each content change cancels the pending queries through the shared
 * CompositeSubscription, empties the adapter, then starts up to three view-model queries chosen by
 * the SearchConfig flags. Each query's results are appended to the same adapter as they arrive,
 * and a query's error is shown as a toast and logged. The adapter is created in onFinishInflate,
 * so inflation must finish before setViewModel or onContentChanged runs.
 */
package com.valnonix.slim.im.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.viewmodels.search.SearchViewModel;
import com.valnonix.slim.im.views.recyclerview.SearchResultAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subscriptions.CompositeSubscription;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultsView extends LinearLayout implements SearchContentChangeListener, AdapterView.OnItemClickListener {
    /**
     * Minimum text length before a search starts; with 1, only an empty string returns early,
     * after the list has been cleared.
     */
    private static final int SEARCHABLE_TEXT_LENGTH = 1;
    /**
     * Every query asks for the first page of up to ten results, and no other page is requested
     * here.
     */
    private static final int PAGE_NUM = 1;
    private static final int PAGE_SIZE = 10;

    private final Logger logger = LoggerFactory.getLogger(SearchResultsView.class);

    private SearchResultAdapter searchResultAdapter;

    private SearchViewModel viewModel;

    private SearchConfig config;

    /**
     * Holds the running query subscriptions so that one clear() cancels them all before a new
     * search or view model.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    private SearchResultListener listener;


    public SearchResultsView(Context context) {
        super(context);
    }

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void registerSearchResultListener(SearchResultListener listener) {
        this.listener = listener;
    }

    public void setConfig(SearchConfig config) {
        this.config = config;
    }

    public void setViewModel(SearchViewModel viewModel) {
        // Dropping old results and subscriptions keeps a previous view model's queries from
        // filling the list after the swap; searchResultAdapter is null until onFinishInflate, so
        // this must be called after inflation.
        searchResultAdapter.clear();
        compositeSubscription.clear();
        this.viewModel = viewModel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final StickyListHeadersListView list = UiUtilities.getView(this, R.id.search_result_list_rv);

        list.setOnItemClickListener(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        searchResultAdapter = new SearchResultAdapter<>(getContext(), R.layout.group_member_item);
        list.setAdapter(searchResultAdapter);
    }

    @Override
    public void onContentChanged(String content) {
        // Cancelling first stops results for the previous text from being appended after the list
        // is cleared.
        compositeSubscription.clear();
        searchResultAdapter.clear();

        // For example, content "" has length 0 < 1, so the list stays empty and no query starts.
        if (viewModel == null || content.length() < SEARCHABLE_TEXT_LENGTH) {
            return;
        }

        // Member search: team members, group members or non-group members
        if (config.has(1)) {
            compositeSubscription.add(viewModel.searchTeamMembers(content, PAGE_NUM, PAGE_SIZE)
                .subscribe(this::handleSearchResult, this::handleError));
        } else if (config.has(2)) {
            compositeSubscription.add(viewModel.searchGroupMembers(content, PAGE_NUM, PAGE_SIZE, config.getGroupId(), true)
                .subscribe(this::handleSearchResult, this::handleError));
        } else if (config.has(4)) {
            compositeSubscription.add(viewModel.searchGroupMembers(content, PAGE_NUM, PAGE_SIZE, config.getGroupId(), false)
                .subscribe(this::handleSearchResult, this::handleError));
        }

        // Group search: all, joined or unjoined groups
        if (config.has(32)) {
            compositeSubscription.add(viewModel.searchAllGroups(content, PAGE_NUM, PAGE_SIZE)
                .subscribe(this::handleSearchResult, this::handleError));
        } else if (config.has(64)) {
            compositeSubscription.add(viewModel.searchJoinedGroups(content, PAGE_NUM, PAGE_SIZE)
                .subscribe(this::handleSearchResult, this::handleError));
        } else if (config.has(128)) {
            compositeSubscription.add(viewModel.searchUnJoinedGroups(content, PAGE_NUM, PAGE_SIZE)
                .subscribe(this::handleSearchResult, this::handleError));
        }

        // This check is separate from the two chains above, so this query can run alongside a
        // member and a group search; flags 1, 32 and 1024 together start three queries.
        if (config.has(1024)) {
            compositeSubscription.add(viewModel.searchConversations(content, PAGE_NUM, PAGE_SIZE)
                .subscribe(this::handleSearchResult, this::handleError));
        }
    }

    final void handleSearchResult(SearchResult result) {
        // Appends rather than replaces, since several queries feed the same list; items appear in
        // the order their results arrive.
        searchResultAdapter.addAll(result.items);
    }

    final void handleError(Throwable error) {
        // The error is only shown and logged; the other subscriptions keep running and results
        // already listed stay.
        Toast.makeText(getContext(), "Error: " + error, Toast.LENGTH_SHORT).show();
        logger.error("Error : " + error);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The clicked position indexes the adapter directly, and nothing is delivered while no
            // listener is registered.
            listener.onResultSelected(searchResultAdapter.getItem(position));
        }
    }

    public interface SearchResultListener<T> {
        void onResultSelected(T item);
    }
}
