package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.setup.SplashActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.views.search.BaseSearchResultsView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Ann signed in with her team of two (Bob on the raw protocol) and the main screen opened as Splash
 * opens it; the screens it starts are opened as the phone would, and their results handed back.
 */
final class TeamScreen {
    final UiTestHost ui = new UiTestHost();
    final ImTestSupport.TeamOfTwo team;
    final ActivityController<SlimActivity> controller;
    final SlimActivity activity;
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    TeamScreen() throws Exception {
        team = ImTestSupport.teamOfTwo();
        ImTestSupport.app().preferences().setAccountLoginResult(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(SlimActivity.class.getName(), main.getComponent().getClassName());
        controller = Robolectric.buildActivity(SlimActivity.class, main).setup();
        activity = controller.get();
        ui.idle();
    }

    /** A conversation link reaching the running single-task main screen; waits for its history. */
    RecyclerView openConversation(ConversationProfile profile) throws InterruptedException {
        controller.newIntent(AccountUtils.createConversationIntent(profile));
        RecyclerView list = UiTestHost.find(activity, R.id.message_list_rv);
        await("history of " + profile.name, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Opens what the activity started last (for a result or not), as the phone would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T openStarted(Activity from) throws Exception {
        Intent intent = UiTestHost.launched(from);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(cls, intent).setup();
        ui.idle();
        assertTrue(cls.getSimpleName() + " not resumed", started.get().isResumed());
        requests.put(started.get(), intent);
        controllers.put(started.get(), started);
        return started.get();
    }

    /** The started activity destroyed and recreated from its saved state, as on a rotation. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate(T started) {
        ActivityController<?> recreated = controllers.remove(started).recreate();
        ui.idle();
        controllers.put(recreated.get(), recreated);
        requests.put(recreated.get(), requests.remove(started));
        return (T) recreated.get();
    }

    /** The finished activity's result handed to the caller that started it; then it is destroyed. */
    void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(requests.get(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        destroy(finished);
    }

    /** A finished activity goes through its last lifecycle steps. */
    void destroy(Activity finished) {
        assertTrue(finished.isFinishing());
        controllers.remove(finished).pause().stop().destroy();
        ui.idle();
    }

    /** The row (a direct child of the list) that shows the text somewhere, once laid out. */
    View row(ViewGroup list, String text) throws InterruptedException {
        View[] found = new View[1];
        await("row '" + text + "'", () -> (found[0] = findRow(list, text)) != null);
        return found[0];
    }

    static View findRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity screen) {
        TextView text = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    /** Long-presses the message row and picks the item of the action sheet that comes up. */
    void messageAction(RecyclerView list, String message, String item) throws InterruptedException {
        row(list, message).performLongClick();
        ui.idle();
        AbsListView items = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                ui.idle();
                return;
            }
        }
        fail("no sheet item " + item);
    }

    /** Types the query into the search screen's search item once its pages can search. */
    void query(SearchActivity search, String query) throws InterruptedException {
        ViewGroup pager = UiTestHost.find(search, R.id.pager);
        await("team awake", () -> pager.getChildCount() > 0
                && ((BaseSearchResultsView) pager.getChildAt(0)).getViewModel() != null);
        ((SearchView) search.getToolbar().getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, false);
    }

    /** The result list of the search page of this kind (the pager holds a page per kind). */
    static RecyclerView results(Activity search, Class<? extends View> page) {
        ViewGroup pager = UiTestHost.find(search, R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (page.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i).findViewById(R.id.results_rv);
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** A finger tap on a list row, as RecyclerItemClickListener sees it. */
    static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper (and frames) until done, for up to the core timeout. */
    void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ImTestSupport.TIMEOUT * 1000L;
        ui.idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ui.idle();
        }
    }

    void close() {
        for (ActivityController<?> started : controllers.values()) {
            started.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
        ui.close();
        ImCore.Initializer.get().sessionManager().dispose();
        team.second.close();
    }
}
