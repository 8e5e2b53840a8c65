/*
 * Search screen that shows one results page, in a ViewPager, for each category the SearchConfig
 * argument enables: groups, members or both. Query text from the options-menu SearchView is passed
 * to every page. Pages receive their config and view model only once a woken team session arrives.
 * Picking a result ends the host activity with RESULT_OK and the result as an extra. The session
 * is bound on attach and released on detach, together with the subscriptions, the query listener
 * and the view model.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.viewmodels.search.SearchViewModel;
import com.valnonix.slim.im.views.search.BaseSearchResultsView;
import com.valnonix.slim.im.views.search.SearchGroupResultsView;
import com.valnonix.slim.im.views.search.SearchMemberResultsView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subscriptions.CompositeSubscription;

public class CategorySearchFragment extends ImServiceBasedFragment implements SearchView.OnQueryTextListener,
        BaseSearchResultsView.OnItemSelectedListener {
    private static final String ARGUMENT_SEARCH_CONFIG = "search_config";
    public static final String CONVERSATION_INFO_EXTRA = "conversation_info_extra";
    public static final String CONVERSATION_PROFILE_EXTRA = "conversation_profile_extra";

    public static CategorySearchFragment newInstance(SearchConfig viewConfig) {
        CategorySearchFragment fragment = new CategorySearchFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARGUMENT_SEARCH_CONFIG, viewConfig);
        fragment.setArguments(args);
        return fragment;
    }

    private SearchConfig searchConfig;
    private SearchViewModel searchViewModel;
    private SearchView searchView;

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Logger logger = LoggerFactory.getLogger(CategorySearchFragment.class);

    /**
     * Result pages in page order, with the group page, when enabled, ahead of the member page; the
     * pager adapter indexes this list directly.
     */
    private List<BaseSearchResultsView> cachedViews = new ArrayList<>(2);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called to hook up the search field.
        setHasOptionsMenu(true);
        if (null != getArguments()) {
            this.searchConfig = getArguments().getParcelable(ARGUMENT_SEARCH_CONFIG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        bindSession();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here, so the search item must already be in the menu supplied by the
        // host.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        if (null != searchView) {
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unbindSession();
        subscriptions.clear();

        if (null != searchView) {
            searchView.setOnQueryTextListener(null);
        }

        if (null != searchViewModel) {
            searchViewModel.unSubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_search, container, false);

        // The tabs and pager are looked up in the activity's layout, not in the fragment view
        // inflated above.
        TabLayout tabLayout = UiUtilities.getView(getActivity(), R.id.tabs);
        ViewPager viewPager = UiUtilities.getView(getActivity(), R.id.pager);

        // searchConfig is only set from the newInstance argument, so this fragment must be created
        // through newInstance.
        if (this.searchConfig.hasGroupSearch()) {
            SearchGroupResultsView resultView = (SearchGroupResultsView) inflater.inflate(R.layout.search_group_results_view, container, false);
            resultView.setOnItemSelectedListener(this);
            this.cachedViews.add(resultView);
        }

        if (this.searchConfig.hasMemberSearch()) {
            SearchMemberResultsView resultView = (SearchMemberResultsView) inflater.inflate(R.layout.search_member_results_view, container, false);
            resultView.setOnItemSelectedListener(this);
            this.cachedViews.add(resultView);
        }

        // With exactly one category the tab strip is hidden; with two it stays visible.
        if (this.cachedViews.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        }

        CategoryPageAdapter categoryPageAdapter = new CategoryPageAdapter();
        viewPager.setAdapter(categoryPageAdapter);

        return view;
    }

    @Override
    public void onItemSelected(Object obj) {
        // Both result types go under the same SearchFragment key; any other object still finishes
        // with RESULT_OK but carries no extra.
        Intent intent = new Intent();
        if (obj instanceof ConversationInfo) {
            intent.putExtra(SearchFragment.SEARCH_RESULT_EXTRA, (ConversationInfo) obj);
        } else if (obj instanceof ConversationProfile) {
            intent.putExtra(SearchFragment.SEARCH_RESULT_EXTRA, (ConversationProfile) obj);
        }

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView itself; results already follow
        // every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every page gets each change, so a page not currently shown is already filtered when the
        // user switches tabs.
        for (View view : cachedViews) {
            if (view instanceof BaseSearchResultsView) {
                ((BaseSearchResultsView) view).onQueryTextChange(newText);
            }
        }
        return true;
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // The listener is added before the wakeup action is started, so it is in place for the
        // session that start leads to; onDetach clears it.
        subscriptions.add(sessionService.teamWakeup().subscribe(this::onTeamWakeup));
        startService("com.valnonix.slim.im.service.ACTION_WAKEUP_TEAM_SESSION");
    }

    /**
     * Each wakeup replaces the view model. Every page gets the config, the shared model and this
     * fragment as listener, and the model is subscribed only after all pages are wired.
     */
    final void onTeamWakeup(TeamSession session) {
        searchViewModel = new SearchViewModel(session);
        for (View view : cachedViews) {
            if (view instanceof BaseSearchResultsView) {
                BaseSearchResultsView base = (BaseSearchResultsView) view;
                base.setConfig(this.searchConfig);
                base.setViewModel(this.searchViewModel);
                base.setOnItemSelectedListener(this);
            }
        }

        this.searchViewModel.subscribe();
    }


    /**
     * Pager adapter that uses the cached views themselves as page objects, so no page is inflated
     * twice and isViewFromObject can compare by identity.
     */
    private class CategoryPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return cachedViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added to the container and returned as the page key that
            // isViewFromObject matches.
            container.addView(cachedViews.get(position), 0);
            return cachedViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This only removes the view from the container; it stays in cachedViews and is added
            // again if the page is instantiated again.
            container.removeView(cachedViews.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are chosen by page type rather than position, so they match whichever
            // categories are enabled.
            if (cachedViews.get(position) instanceof SearchMemberResultsView) {
                return getResources().getString(R.string.category_search_page_title_member);
            } else if (cachedViews.get(position) instanceof SearchGroupResultsView) {
                return getResources().getString(R.string.category_search_page_title_group);
            } else
                return null;
        }
    }
}
