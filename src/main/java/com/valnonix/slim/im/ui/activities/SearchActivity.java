package com.valnonix.slim.im.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.fragments.CategorySearchFragment;
import com.valnonix.slim.im.ui.fragments.SearchFragment;
import com.valnonix.slim.im.utils.ViewUtils;

/**
 * Searches what the SearchConfig enables and returns the picked item under
 * SearchFragment.SEARCH_RESULT_EXTRA, the key every caller reads. People and groups are searched
 * in CategorySearchFragment's tabs, which take the query from this activity's search menu item;
 * mail folders and team messages in SearchFragment, which takes it from the action bar's search
 * view.
 */
public class SearchActivity extends AbstractActivity {
    private static final String ARG_SEARCH_CONFIG = "search_config";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search view in the action bar takes the title's place.
        setTitle(null);
        SearchConfig config = getIntent().getParcelableExtra(ARG_SEARCH_CONFIG);
        if (isCategorySearch()) {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(getContentId(), CategorySearchFragment.newInstance(config))
                        .commit();
            }
            return;
        }
        SearchFragment searchFragment;
        if (savedInstanceState == null) {
            searchFragment = SearchFragment.newInstance(config);
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), searchFragment)
                    .commit();
        } else {
            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(getContentId());
        }

        // The fragment does not listen to the search view itself; the query comes from here.
        SearchView searchView = getSearchView();
        if (searchView != null && searchFragment != null) {
            searchView.setOnQueryTextListener(searchFragment);
        }
    }

    /**
     * The fragment has made its pages by now (its view is created in onStart); the tabs name them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isCategorySearch()) {
            TabLayout tabLayout = UiUtilities.getView(this, R.id.tabs);
            tabLayout.setupWithViewPager(UiUtilities.getView(this, R.id.pager));
        }
    }

    /**
     * CategorySearchFragment looks for the search view under menu_search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isCategorySearch()) {
            getMenuInflater().inflate(R.menu.menu_search, menu);
            ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setIconifiedByDefault(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getCapability() {
        return isCategorySearch() ? super.getCapability() | CAPABILITY_SWIPE | CAPABILITY_CUSTOM_LAYOUT
                : super.getCapability() | CAPABILITY_SWIPE | CAPABILITY_SEARCH;
    }

    /**
     * Holds the tabs and pages CategorySearchFragment fills.
     */
    @Override
    protected int getLayoutResID() {
        return R.layout.activity_category_search;
    }

    private boolean isCategorySearch() {
        SearchConfig config = getIntent().getParcelableExtra(ARG_SEARCH_CONFIG);
        return config.hasMemberSearch() || config.hasGroupSearch();
    }

    @Override
    public void finish() {
        super.finish();
        ViewUtils.hideKeyboard(this);
    }

    public static void categorySearchForResult(Fragment fragment, SearchConfig config, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), SearchActivity.class);
        intent.putExtra(ARG_SEARCH_CONFIG, config);
        fragment.startActivityForResult(intent, requestCode);
    }
}
