package com.valnonix.slim.im.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;

import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.im.ui.fragments.SearchFragment;
import com.valnonix.slim.im.utils.ViewUtils;

/**
 * Searches what the SearchConfig enables and returns the picked item under
 * SearchFragment.SEARCH_RESULT_EXTRA, the key every caller reads.
 */
public class SearchActivity extends AbstractActivity {
    private static final String ARG_SEARCH_CONFIG = "search_config";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search view in the action bar takes the title's place.
        setTitle(null);
        SearchFragment searchFragment;
        if (savedInstanceState == null) {
            SearchConfig config = getIntent().getParcelableExtra(ARG_SEARCH_CONFIG);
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

    @Override
    protected int getCapability() {
        return super.getCapability() | CAPABILITY_SWIPE | CAPABILITY_SEARCH;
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
