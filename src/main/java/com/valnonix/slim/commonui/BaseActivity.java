/*
 * Base activity that builds its screen from a capability bitmask. setContentView reads
 * getCapability(), picks the shared toolbar layout or the subclass layout, then sets up
 * swipe-back, the toolbar action bar with an animated navigation icon, and a progress bar, in that
 * order. Subclasses override getCapability, getLayoutResID and getProgressLayoutResID to shape
 * this. They override init to run code before any view is set. The capability value is also saved
 * to and restored from the instance-state bundle.
 */
package com.valnonix.slim.commonui;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.extras.toolbar.MaterialMenuIconToolbar;
import com.valnonix.slim.commonui.swipeback.SwipeBack;
import com.valnonix.slim.commonui.utils.UiUtilities;

import net.simonvt.menudrawer.MenuDrawer;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Each flag is a separate bit, combined with |. For example, CAPABILITY_SWIPE |
     * CAPABILITY_ACTION_BAR is 0x05, which enables swipe-back and the toolbar but not the progress
     * bar.
     */
    public static final int CAPABILITY_SWIPE = 0x01;
    public static final int CAPABILITY_SEARCH = 0x02;
    public static final int CAPABILITY_ACTION_BAR = 0x04;
    public static final int CAPABILITY_ACTION_BAR_PROGRESS = 0x08;

    /**
     * Use the layout from {@link #getLayoutResID()} instead of
     * R.layout.unified_content_layout_with_toolbar.
     */
    public static final int CAPABILITY_CUSTOM_LAYOUT = 0x10;

    /**
     * Equals 0x0C: toolbar and progress bar on, standard layout, no swipe and no search.
     */
    private static final int DEFAULT_CAPABILITY = CAPABILITY_ACTION_BAR | CAPABILITY_ACTION_BAR_PROGRESS;
    private static final String KEY_CAPABILITY = "activity_capability";

    private int capability;

    private SwipeBack swipeBack;
    private Toolbar toolbar;
    private SearchView searchView;
    private View progressBarLayout;
    private MaterialMenuIconToolbar menuIconToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs after super.onCreate but before any content view exists, because
        // setContentView follows it.
        init(savedInstanceState);
        // The id from getLayoutResID is used only when CAPABILITY_CUSTOM_LAYOUT is set. Otherwise
        // the shared toolbar layout is inflated instead.
        setContentView(getLayoutResID());
    }

    protected void init(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CAPABILITY, capability);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the default mask when the bundle holds no saved value. This callback runs
        // after onCreate, so views that were already set up are not rebuilt.
        capability = savedInstanceState.getInt(KEY_CAPABILITY, DEFAULT_CAPABILITY);
    }

    protected int getCapability() {
        return DEFAULT_CAPABILITY;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Capability is recomputed from getCapability on every call, so the returned mask decides
        // each layout and its setup.
        capability = getCapability();
        if (useCustomLayout()) {
            super.setContentView(layoutResID);
        } else {
            super.setContentView(R.layout.unified_content_layout_with_toolbar);
        }
        // The layout must be set before these steps, so that content_pane, the toolbar and the
        // progress stub can be found.
        setupSwipeBack();
        setupActionbar();
        setupProgressbar();
    }

    @LayoutRes
    protected int getLayoutResID() {
        // 0 means no custom layout. A subclass that sets CAPABILITY_CUSTOM_LAYOUT must override
        // this, because the value is passed straight to super.setContentView.
        return 0;
    }

    @LayoutRes
    protected int getProgressLayoutResID() {
        // 0 makes initProgressbar fall back to the default progress bar layout.
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's home button goes through onBackPressed, so up and back behave the same.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void supportFinishAfterTransition() {
        // When a SwipeBack pane exists, even with swiping disabled, finishing is handed to it
        // instead of the transition.
        if (swipeBack == null) {
            super.supportFinishAfterTransition();
        } else {
            swipeBack.finish();
        }
    }

    /*
        capability check
     */
    private boolean useCustomLayout() {
        // Each check masks one bit. With the default 0x0C, hasActionbar and hasProgressbar are
        // true and the other checks are false.
        return (capability & CAPABILITY_CUSTOM_LAYOUT) == CAPABILITY_CUSTOM_LAYOUT;
    }

    private boolean hasActionbar() {
        return (capability & CAPABILITY_ACTION_BAR) == CAPABILITY_ACTION_BAR;
    }

    private boolean hasProgressbar() {
        return (capability & CAPABILITY_ACTION_BAR_PROGRESS) == CAPABILITY_ACTION_BAR_PROGRESS;
    }

    private boolean isSwipeable() {
        return (capability & CAPABILITY_SWIPE) == CAPABILITY_SWIPE;
    }

    private boolean isSearchable() {
        return (capability & CAPABILITY_SEARCH) == CAPABILITY_SEARCH;
    }

    /*
        setup
     */
    public int getContentId() {
        return R.id.content;
    }

    private void setupSwipeBack() {
        View view = findViewById(R.id.content_pane);
        // Swipe-back is set up only when content_pane is a SwipeBack; otherwise swipeBack stays
        // null.
        if (view != null && view instanceof SwipeBack) {
            swipeBack = UiUtilities.getView(this, R.id.content_pane);
            // Swipeable screens allow full-screen dragging with a maximum animation duration of
            // 300. Other screens keep the pane but turn touch off.
            if (isSwipeable()) {
                swipeBack.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
                swipeBack.setMaxAnimationDuration(300);
                swipeBack.attachTo(this);
            } else {
                swipeBack.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
            }
        }
    }

    private void setupActionbar() {
        if (hasActionbar()) {
            // An IllegalArgumentException from any step below is logged, and the steps after the
            // throwing one are skipped.
            try {
                toolbar = UiUtilities.getView(this, R.id.toolbar_actionbar);
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                //noinspection ConstantConditions
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);

                // Search builds on the action bar: the search layout becomes its custom view, and
                // the SearchView is looked up inside the toolbar.
                if (isSearchable()) {
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setCustomView(R.layout.search_actionbar);
                    searchView = UiUtilities.getView(toolbar, R.id.search_action_view);
                }

                // The icon colour comes from the theme's actionBarIconColor attribute, with
                // references resolved.
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.actionBarIconColor, typedValue, true);
                int iconColor = typedValue.data;

                // attach the menu icon
                menuIconToolbar = new MaterialMenuIconToolbar(this, iconColor, MaterialMenuDrawable.Stroke.THIN) {
                    @Override
                    public int getToolbarViewId() {
                        return BaseActivity.this.toolbar.getId();
                    }
                };

                // Starts with the arrow icon, matching the home-as-up button enabled above.
                displayHomeAsUp();
            } catch (IllegalArgumentException ex) {
                Log.e(getLocalClassName(), "setup actionbar failed", ex);
            }
        }
    }

    private void setupProgressbar() {
        if (hasProgressbar()) {
            initProgressbar();
        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public SwipeBack getSwipeBack() {
        return swipeBack;
    }

    private void initProgressbar() {
        // The stub is replaced by the chosen layout, which must contain a view with id progress.
        // That view starts hidden until showProgressbar is called.
        ViewStub progressbarStub = UiUtilities.getView(this, R.id.toolbar_progress_stub);
        int progressbarResId = getProgressLayoutResID();
        if (progressbarResId == 0) {
            // fallback to default view
            progressbarResId = R.layout.slim_content_progressbar_buttery;
        }
        progressbarStub.setLayoutResource(progressbarResId);
        progressbarStub.inflate();
        progressBarLayout = UiUtilities.getView(this, R.id.progress);
        progressBarLayout.setVisibility(View.GONE);
    }

    public void showProgressbar() {
        // Without the progress capability the layout is never inflated, so this method and
        // dismissProgressbar do nothing.
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void dismissProgressbar() {
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.GONE);
        }
    }

    public void setNavigationIcon(MaterialMenuDrawable.IconState iconState) {
        // menuIconToolbar is created only in setupActionbar. This method and the other icon
        // methods rely on the action bar capability.
        menuIconToolbar.setState(iconState);
    }

    public void setNavigationIcon(int icon) {
        if (getToolbar() != null) {
            getToolbar().setNavigationIcon(icon);
        }
    }

    public void setIconTransformationOffset(MaterialMenuDrawable.AnimationState state, float offset) {
        menuIconToolbar.setTransformationOffset(state, offset);
    }

    public void syncIconState(Bundle savedState) {
        // Called with the activity's saved bundle to restore the icon state; saveIconState writes
        // it into the outgoing bundle.
        menuIconToolbar.syncState(savedState);
    }

    public void saveIconState(Bundle outState) {
        menuIconToolbar.onSaveInstanceState(outState);
    }

    public void displayHomeAsDrawer() {
        // BURGER shows the drawer icon; displayHomeAsUp switches back to ARROW.
        setNavigationIcon(MaterialMenuDrawable.IconState.BURGER);
    }

    public void displayHomeAsUp() {
        setNavigationIcon(MaterialMenuDrawable.IconState.ARROW);
    }
}
