/*
 * Ann joins and then leaves a public channel that the second member creates with a raw
 * "create_group" request. The channel's id is kept to check Ann's joined groups at the end.
 * searchLunch opens search from SlimBox's button and types "lunch". label reads the action button
 * on whichever row currently shows "#lunch", and returns null while no such row exists. Because of
 * that, await can poll the label across list refreshes rather than holding on to a button that may
 * have been rebound.
 */
package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.im.views.search.SearchGroupResultsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bob's public channel "lunch" turns up in Ann's search with a join button; a tap on the
 * row does nothing until she joins, then it opens the channel. Searching again she leaves it: the
 * button offers joining again and the main screen goes back to SlimBox.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJoinJobTest {
    private TeamScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void joinsAndLeavesAPublicChannel() throws Exception {
        screen = new TeamScreen();
        long lunch = screen.team.second.request(0, screen.team.session.getProfile().id, "create_group",
                "group_name", "lunch", "group_type", "public", "group_desc", "where to eat")
                .path("group").path("group_id").asLong();

        SearchActivity search = searchLunch();
        RecyclerView results = TeamScreen.results(search, SearchGroupResultsView.class);
        // The channel appears in the results as "#lunch".
        View row = screen.row(results, "#lunch");
        Button action = row.findViewById(R.id.group_action_btn);
        assertEquals("Join", action.getText().toString());
        // Tapping the row before joining must not close search.
        row.performClick();
        screen.ui.idle();
        assertFalse(search.isFinishing());
        action.performClick();
        // The label is read through the current row on every poll, since the row may be redrawn
        // after the join.
        screen.await("leave button", () -> "Leave".equals(label(results)));
        // After the join the second member's event counts two members: the creator and Ann.
        assertEquals(2, screen.team.second.event("evt_join_group").path("group").path("n_members").asInt());
        // The row is found again so the tap goes to its current view, not to one that may have
        // been rebound.
        screen.row(results, "#lunch").performClick();
        screen.await("search closed", search::isFinishing);
        screen.returnResult(screen.activity, search);
        // Delivers the intent that the search result made the main activity launch, which opens
        // the channel.
        screen.controller.newIntent(UiTestHost.launched(screen.activity));
        screen.await("lunch", () -> screen.activity.getTitle().toString().trim().equals("lunch"));

        search = searchLunch();
        RecyclerView again = TeamScreen.results(search, SearchGroupResultsView.class);
        // Since Ann is now a member, a new search shows "Leave" right away.
        Button leave = screen.row(again, "#lunch").findViewById(R.id.group_action_btn);
        assertEquals("Leave", leave.getText().toString());
        leave.performClick();
        screen.await("join button", () -> "Join".equals(label(again)));
        // Search is closed directly, because no row tap leads anywhere after leaving.
        search.finish();
        screen.returnResult(screen.activity, search);
        // The channel that was open is no longer joined, so the main screen must fall back to
        // SlimBox.
        screen.await("SlimBox", () -> UiTestHost.find(screen.activity, R.id.slim_box_container).isShown());
        for (GroupProfile joined : screen.team.session.fetchGroups("join").toBlocking().single()) {
            // Also passes if Ann has no joined groups at all.
            assertFalse(joined.id == lunch);
        }
    }

    /** The action button's label on the lunch row. */
    private static String label(RecyclerView results) {
        // Null while no row shows "#lunch", for example while the results are being rebuilt.
        View row = TeamScreen.findRow(results, "#lunch");
        return row == null ? null : ((Button) row.findViewById(R.id.group_action_btn)).getText().toString();
    }

    /** SlimBox's search button, "lunch" typed: the channels tab shows first. */
    private SearchActivity searchLunch() throws Exception {
        UiTestHost.find(screen.activity, R.id.view_conversations_fab).performClick();
        SearchActivity search = screen.openStarted(screen.activity);
        screen.query(search, "lunch");
        return search;
    }
}
