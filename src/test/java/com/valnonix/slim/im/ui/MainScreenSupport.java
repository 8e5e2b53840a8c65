package com.valnonix.slim.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.im.ui.activities.setup.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Ann signed in with a team of two (Bob on the raw protocol), then the main screen opened as
 * Splash opens it after sign-in. Between {@link #signIn()} and {@link #open()} a test can prepare
 * the server; open() drops the session the sign-in left open, so the main screen's service opens
 * it again as on an app start.
 */
public final class MainScreenSupport {
    public final UiTestHost ui = new UiTestHost();
    public final ImTestSupport.TeamOfTwo team;
    public final long teamId;
    public final long annId;
    public ActivityController<SlimActivity> controller;
    public SlimActivity activity;

    private MainScreenSupport() throws Exception {
        team = ImTestSupport.teamOfTwo();
        teamId = team.session.getProfile().id;
        annId = team.session.getCurrentUser().id;
        ImTestSupport.app().preferences().setAccountLoginResult(0);
    }

    public static MainScreenSupport signIn() throws Exception {
        return new MainScreenSupport();
    }

    public SlimActivity open() throws Exception {
        ImCore.Initializer.get().sessionManager().dispose();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(SlimActivity.class.getName(), main.getComponent().getClassName());
        controller = Robolectric.buildActivity(SlimActivity.class, main).setup();
        activity = controller.get();
        ui.idle();
        return activity;
    }

    /**
     * The window shown and focused, as the phone's top window is; under Robolectric it reports
     * itself hidden and unfocused, and an AutoCompleteTextView then shows no suggestions.
     */
    public void showWindow() {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        controller.windowFocusChanged(true);
        ui.idle();
    }

    /** A conversation link reaching the running single-task main screen. */
    public void deliver(Intent link) {
        controller.newIntent(link);
        ui.idle();
    }

    /** Bob sends a text message to a group ("group", id) or to Ann ("user", Ann's id). */
    public JsonNode bobSays(String targetType, long target, String text) throws Exception {
        JsonNode reply = team.second.request(25, teamId, "send_message", "client_msg_id",
                System.nanoTime(), "result", "ok", "message", ImmutableMap.of("msg_type", "msg_text",
                        "target", target, "target_type", targetType, "content", text));
        assertEquals(0, reply.path("result").asInt());
        return reply;
    }

    /** The laid-out row whose view of that id shows the text (after any flag images), or null. */
    public static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().endsWith(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The drawer's row with this label, or null. */
    public View drawerRow(String label) {
        ListView list = ((StickyListHeadersListView) UiTestHost.find(activity, R.id.conversation_list_rv))
                .getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.conversation_section_item_tv);
            if (text != null && label.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The count a badge view shows, 0 when it is hidden. */
    public static int badge(View row, int badgeId) {
        View badge = row.findViewById(badgeId);
        return badge.getVisibility() == View.VISIBLE ? (int) ReflectionHelpers.getField(badge, "count") : 0;
    }

    /** A finger tap on a laid-out child of the list. */
    public void tap(ViewGroup list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ui.idle();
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

    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ui.close();
        ImCore.Initializer.get().sessionManager().dispose();
        team.second.close();
    }
}
