/*
 * Shows paged search results in a vertical list. Query text from a SearchView is pushed through an
 * Rx subject, throttled, and turned into a batch of view-model searches chosen by bit flags in a
 * SearchConfig. Each batch counts its open searches plus one guard count, and the loading flag
 * clears only when that counter returns to zero. Scrolling near the end asks for the next page
 * while the last reported total shows more results remain. Subclasses supply the adapter through
 * onCreateAdapter and add items with appendAll; callers must set the view model and config before
 * any search runs.
 */
package com.valnonix.slim.im.views.search;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.common.models.mail.FolderProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.viewmodels.search.SearchViewModel;
import com.valnonix.slim.im.views.recyclerview.DecoratableAdapter;
import com.valnonix.slim.im.views.recyclerview.EndlessRecyclerScrollListener;
import com.valnonix.slim.im.views.recyclerview.RecyclerItemClickListener;
import com.valnonix.slim.im.views.recyclerview.SlimDividerDecoration;
import com.valnonix.slim.widgets.Decoratable;
import com.valnonix.slim.widgets.edit.transformer.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * subclass must call setViewModel to set the data source in order to show results
 */
public class BaseSearchResultsView extends LinearLayout implements RecyclerItemClickListener.OnItemClickListener,
        SearchView.OnQueryTextListener, EndlessRecyclerScrollListener.OnLoadMoreListener {

    /**
     * A Transformer that returns null for every input and selection matcher.
     */
    public static final Transformer<String> EMPTY_TRANSFORMER = (stringToProcess, selectionMatcher) -> null;
    /**
     * Pages are numbered from 1, so page n starts after (n - 1) * PAGE_SIZE results, which is what
     * onLoadMore checks against.
     */
    private static final int PAGE_NUM = 1;
    private static final int PAGE_SIZE = 20;
    /**
     * Minimum text length the search pipeline lets through; at 0 every string passes, including
     * the empty one.
     */
    private static final int SEARCHABLE_TEXT_LENGTH = 0;
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Searches of the current batch not yet terminated, plus one guard count held by searchResults
     * until every search in the batch is subscribed.
     */
    private final AtomicInteger pendingSearches = new AtomicInteger(0);
    /**
     * Kept apart from compositeSubscription so detach can stop the text pipeline and attach can
     * rebuild it, while search batches are cancelled separately.
     */
    private Subscription searchSubscription;
    /**
     * Holds only the running batch; clearing it unsubscribes every search in that batch.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Each emitted Observable carries one query; switchOnNext follows only the most recent one.
     */
    private final PublishSubject<Observable<String>> searchStringSubject = PublishSubject.create();
    private RecyclerView resultRecyclerView;
    private DecoratableAdapter recyclerArrayAdapter;
    private OnItemSelectedListener listener;
    private SearchViewModel viewModel;
    /**
     * Starts null, so the first onQueryTextChange always starts a search, even for an empty
     * string.
     */
    private String queryString = null;
    /**
     * Each result handler overwrites this, so with several categories enabled the last result to
     * arrive sets the paging limit.
     */
    private int totalCount = 0;
    /**
     * Mirrors the adapter's items in the same order, so onItemClick can turn a list position into
     * an item.
     */
    private List cachedResults = new ArrayList();
    private SearchConfig config;

    protected Decoratable getAdapter() {
        return recyclerArrayAdapter;
    }

    /**
     * Subclasses override this; onFinishInflate installs the returned adapter, and later code
     * calls clear, addAll and getItemCount on it.
     */
    protected DecoratableAdapter onCreateAdapter() {
        return null;
    }

    public BaseSearchResultsView(Context context) {
        super(context);
    }

    public BaseSearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSearchResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hook called with the new query text on every text change, after clearDecorators; does
     * nothing here.
     */
    protected void addDecorator(String string) {

    }

    protected void clearDecorators() {

    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setConfig(SearchConfig config) {
        this.config = config;
    }

    /**
     * set the view model as the data source for this search view
     */
    public void setViewModel(SearchViewModel viewModel) {
        // Cancels searches still running against the previous model and clears the flag, so the
        // next searchResults call is not dropped.
        compositeSubscription.clear();
        isLoading.set(false);
        this.viewModel = viewModel;
    }

    public SearchViewModel getViewModel() {
        return viewModel;
    }

    public RecyclerView getResultRecyclerView() {
        return resultRecyclerView;
    }

    public Object getItem(int position) {
        return recyclerArrayAdapter.getItem(position);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain a RecyclerView with id results_rv.
        resultRecyclerView = UiUtilities.getView(this, R.id.results_rv);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // The listener calls onLoadMore when the list scrolls close to its end.
        resultRecyclerView.setOnScrollListener(new EndlessRecyclerScrollListener(linearLayoutManager, this));

        recyclerArrayAdapter = onCreateAdapter();

        resultRecyclerView.setLayoutManager(linearLayoutManager);
        resultRecyclerView.setAdapter(recyclerArrayAdapter);
        configureResultView(resultRecyclerView);

        subscribeToSearchStrings();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only rebuilds the pipeline after a detach unsubscribed it; before inflation the field is
        // null and nothing is subscribed.
        if (searchSubscription != null && searchSubscription.isUnsubscribed()) {
            subscribeToSearchStrings();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        super.onDetachedFromWindow();
    }

    private void subscribeToSearchStrings() {
        // throttleLast emits the latest text of each 500 ms window, so typing "a", "ab" and "abc"
        // within one window runs a single search for "abc". The result is moved to the main thread
        // because searchResults touches views.
        searchSubscription = Observable.switchOnNext(searchStringSubject)
                .filter(text -> (text.length() >= SEARCHABLE_TEXT_LENGTH))
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> searchResults(text, PAGE_NUM));
    }

    /**
     * Template method to add any view specific to the recycler view.
     */
    protected void configureResultView(RecyclerView resultRecyclerView) {
        SlimDividerDecoration dividerDecoration = new SlimDividerDecoration(getContext());
        resultRecyclerView
                .addItemDecoration(dividerDecoration);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes cachedResults, which lines up with the adapter only when items were
        // added through appendAll.
        performClickOnItem(cachedResults.get(position));
    }

    void performClickOnItem(Object item) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    @Override
    public void onLoadMore(int nextPageToLoad) {
        if (viewModel != null) {
            // Loads only while results remain past the requested page, e.g. with totalCount 45,
            // page 3 loads (45 > 40), page 4 does not (45 > 60 is false).
            if (totalCount > (nextPageToLoad - 1) * PAGE_SIZE) {
                // Reuses the last query text, so the next page belongs to the current search.
                searchResults(queryString, nextPageToLoad);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; searches are driven by text
        // changes only.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (queryString == null || !queryString.equals(newText)) {
            recyclerArrayAdapter.clear();
            clearDecorators();
            addDecorator(newText);
            cachedResults.clear();
            // Cancels the running batch and clears the flag first; otherwise the new query's
            // search would be dropped while the old batch is still loading.
            compositeSubscription.clear();
            isLoading.set(false);

            queryString = newText;
            // The search itself runs later, after the throttle window, on the main thread.
            searchStringSubject.onNext(Observable.just(newText));
            queryString = newText;
            return true;
        }
        return false;
    }

    // Search categories are bit flags checked against the config.
    private void searchResults(String text, int pageNumToLoad) {
        // isLoading admits one batch at a time; a call made while it is set is dropped, not
        // queued; a text change cancels the running batch first. The flag clears once every search
        // in the batch completes or errors. Requires a non-null config whenever a view model is set.
        if (viewModel != null && isLoading.compareAndSet(false, true)) {
            compositeSubscription.clear();
            // The guard count stops searches that finish during subscribe from dropping the count
            // to zero early. With two categories the count goes 1, then 3, then down to 1 as both
            // finish, and the guard release at the end reaches 0. With no matching flag it goes
            // straight from 1 to 0.
            pendingSearches.set(1);
            // Only one member search runs: team (1) wins over group members with flag 2 (passes
            // true), which wins over flag 4 (passes false).
            if (config.has(1)) {
                // Only member searches pass onCompleted, so only they refresh an empty list on
                // completion.
                compositeSubscription.add(viewModel.searchTeamMembers(text, pageNumToLoad, PAGE_SIZE)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchMemberResults, this::handleError, this::onCompleted));
            } else if (config.has(2)) {
                compositeSubscription.add(viewModel.searchGroupMembers(text, pageNumToLoad, PAGE_SIZE, config.getGroupId(), true)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchMemberResults, this::handleError, this::onCompleted));
            } else if (config.has(4)) {
                compositeSubscription.add(viewModel.searchGroupMembers(text, pageNumToLoad, PAGE_SIZE, config.getGroupId(), false)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchMemberResults, this::handleError, this::onCompleted));
            }

            // Only one group search runs: all groups (32), else joined (64), else unjoined (128).
            if (config.has(32)) {
                compositeSubscription.add(viewModel.searchAllGroups(text, pageNumToLoad, PAGE_SIZE)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchGroupResults, this::handleError));
            } else if (config.has(64)) {
                compositeSubscription.add(viewModel.searchJoinedGroups(text, pageNumToLoad, PAGE_SIZE)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchGroupResults, this::handleError));
            } else if (config.has(128)) {
                compositeSubscription.add(viewModel.searchUnJoinedGroups(text, pageNumToLoad, PAGE_SIZE)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchGroupResults, this::handleError));
            }

            // Conversations (1024), mail folders (32768) and team messages (256) are checked
            // independently of each other and of the categories above.
            if (config.has(1024)) {
                compositeSubscription.add(viewModel.searchConversations(text, pageNumToLoad, PAGE_SIZE)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchConversationResults, this::handleError));
            }

            if (config.has(32768)) {
                compositeSubscription.add(viewModel.searchMailFolders(text, pageNumToLoad, PAGE_SIZE)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchMailFolderResults, this::handleError));
            }

            if (config.has(256)) {
                compositeSubscription.add(viewModel.searchTeamMessages(text, pageNumToLoad, PAGE_SIZE)
                        .doOnSubscribe(pendingSearches::incrementAndGet).finallyDo(this::onSearchFinished)
                        .subscribe(this::handleSearchMessageResults, this::handleError));
            }
            // Releases the guard count taken at the start of the batch.
            onSearchFinished();
        }
    }

    private void onSearchFinished() {
        // Called once after each started search terminates, plus once by searchResults; the call
        // that reaches zero ends the batch.
        if (pendingSearches.decrementAndGet() == 0) {
            isLoading.set(false);
        }
    }

    /**
     * Adds to the adapter and the cache together so that list positions and cached items stay
     * aligned.
     */
    public void appendAll(Collection items) {
        recyclerArrayAdapter.addAll(items);
        cachedResults.addAll(items);
    }

    /**
     * Only records the total. totalCount is private, so overrides must call super for paging in
     * onLoadMore to keep working.
     */
    protected void handleSearchMemberResults(SearchResult<ConversationProfile> result) {
        totalCount = result.total;
    }

    protected void handleSearchGroupResults(SearchResult<ConversationProfile> result) {
        totalCount = result.total;
    }

    protected void handleSearchConversationResults(SearchResult<ConversationInfo> result) {
        totalCount = result.total;
    }

    protected void handleSearchMessageResults(SearchResult<ConversationMessage> result) {
        totalCount = result.total;
    }

    protected void handleSearchMailFolderResults(SearchResult<FolderProfile> result) {
        totalCount = result.total;
    }

    final void onCompleted() {
        // With no rows, notifying makes the list redraw its empty state after a completed member
        // search.
        if (recyclerArrayAdapter.getItemCount() == 0) {
            recyclerArrayAdapter.notifyDataSetChanged();
        }
    }

    final void handleError(Throwable throwable) {
        // Shows the throwable's string form. The loading flag is not touched here; finallyDo still
        // counts the failed search as finished.
        Toast.makeText(getContext(), "Error: " + throwable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the object cached at the clicked position.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(Object item);
    }
}
