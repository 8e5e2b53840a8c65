package com.valnonix.slim.im.ui.settings;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.ui.activities.SettingsActivity;
import com.valnonix.slim.im.ui.activities.SlimActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Ann logged in as the login screen leaves her (name, password and login result stored) with her
 * team of two (Bob on the raw protocol), and the main screen open as Splash opens it.
 */
public final class SignedInApp {
    public static final String EMAIL = "ann@example.org";
    public static final String PASSWORD = "secret1";

    public final UiTestHost ui = new UiTestHost();
    public final ImTestSupport.TeamOfTwo team;
    public final ActivityController<SlimActivity> main;

    public SignedInApp() throws Exception {
        team = ImTestSupport.teamOfTwo();
        AccountPreferences preferences = ImTestSupport.app().preferences();
        preferences.setAccountName(EMAIL);
        preferences.setAccountPass(PASSWORD);
        preferences.setAccountLoginResult(0);
        main = Robolectric.buildActivity(SlimActivity.class, new Intent(ui.app, SlimActivity.class)).setup();
        ui.idle();
    }

    /** Settings, opened by a tap on the navigation header once it shows Ann. */
    public SettingsActivity openSettings() throws Exception {
        Activity activity = main.get();
        await("Ann in the navigation header", () -> shows(activity, "ann"));
        UiTestHost.find(activity, R.id.user_profile_section).performClick();
        return ui.open(UiTestHost.launched(activity));
    }

    /** Runs the main looper (and a frame) until done, for up to the core timeout. */
    public void await(String what, BooleanSupplier done) throws InterruptedException {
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

    /** Whether the activity's window shows a text view (a row, a snackbar...) with exactly this text. */
    public static boolean shows(Activity activity, CharSequence text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    public static TextView find(View view, CharSequence text) {
        if (view instanceof TextView && view.isShown() && text.toString().contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list's row that holds the view. */
    public static View rowOf(ViewGroup list, View view) {
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A finger's tap in the middle of a list row. */
    public static void tap(ViewGroup list, View row) {
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * On the search screen that the activity (or its fragment) started: types the query, taps the
     * result row showing the text, and hands the search screen's result back.
     */
    public void pickInSearch(Activity from, String query, String text) throws Exception {
        Intent search = UiTestHost.launched(from);
        AppCompatActivity searching = ui.open(search);
        ((SearchView) ((AbstractActivity) searching).getToolbar().getMenu().findItem(R.id.menu_search).getActionView())
                .setQuery(query, false);
        View[] hit = new View[1];
        await("search result " + text, () -> (hit[0] = find(searching.getWindow().getDecorView(), text)) != null);
        View results = hit[0];
        while (!(results instanceof RecyclerView)) {
            results = (View) results.getParent();
        }
        tap((RecyclerView) results, rowOf((RecyclerView) results, hit[0]));
        assertTrue("search screen still open", searching.isFinishing());
        shadowOf(from).receiveResult(search, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());
        ui.idle();
    }

    /** The next message that reaches Bob and passes the check. */
    public JsonNode bobGets(Predicate<JsonNode> message) throws Exception {
        for (JsonNode event = team.second.event("evt_create_msg"); ; event = team.second.event("evt_create_msg")) {
            if (message.test(event.path("message"))) {
                return event.path("message");
            }
        }
    }

    public void close() {
        main.pause().stop().destroy();
        ui.close();
        ImCore.Initializer.get().sessionManager().dispose();
        team.second.close();
    }
}
