/*
 * Drives the search screen end to end under Robolectric, through a TeamScreen that holds the
 * signed-in main activity, opens each activity it starts and hands their results back. The test
 * creates a private group and has the second team member send a direct text over the raw protocol.
 * It then uses search three times: it picks a member to open that conversation, picks the group
 * under channels as the forward target, and opens the group to find the forwarded message. pick()
 * holds the search steps the three rounds share. tearDown closes the screen so that its
 * activities, session and raw client end with the test.
 */
package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.im.views.search.SearchGroupResultsView;
import com.valnonix.slim.im.views.search.SearchMemberResultsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From SlimBox's search button Ann finds Bob among the members and opens their
 * conversation, forwards Bob's message there to her group "design" found among the channels, and
 * opens "design" from search too: it holds the forwarded message.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    private TeamScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void searchOpensAndForwards() throws Exception {
        screen = new TeamScreen();
        // toBlocking().single() waits for the server, so the group exists before any search looks
        // for it.
        screen.team.session.createGroup("design", GroupType.Private, "").toBlocking().single();
        // A send_message request from the second member, targeting the current user as a user,
        // gives that user a direct conversation holding "see the spec".
        screen.team.second.request(25, screen.team.session.getProfile().id, "send_message", "client_msg_id", 1,
                "message", ImmutableMap.of("msg_type", "msg_text", "target", screen.team.session.getCurrentUser().id,
                        "target_type", "user", "content", "see the spec"));

        UiTestHost.find(screen.activity, R.id.view_conversations_fab).performClick();
        // The conversations button only starts the search activity; openStarted builds and resumes
        // it from the launched intent.
        SearchActivity search = screen.openStarted(screen.activity);
        TabLayout tabs = UiTestHost.find(search, R.id.tabs);
        // Tab index 0 is channels and 1 is members, which is what the tab argument to pick relies
        // on.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Channels", tabs.getTabAt(0).getText());
        assertEquals("Members", tabs.getTabAt(1).getText());
        pick(search, "bob", 1, "bob");
        // The search result goes back to the main activity, which then launches a conversation
        // intent; that intent is fed back through newIntent because the main screen is already
        // running.
        screen.returnResult(screen.activity, search);
        screen.controller.newIntent(UiTestHost.launched(screen.activity));
        screen.await("Bob's conversation", () -> screen.activity.getTitle().toString().trim().equals("bob"));

        RecyclerView direct = UiTestHost.find(screen.activity, R.id.message_list_rv);
        screen.messageAction(direct, "see the spec", "Forward");
        // The Forward item starts search by itself, so no button click is needed here.
        search = screen.openStarted(screen.activity);
        // A partial query is enough, and channels are listed with a leading "#".
        pick(search, "des", 0, "#design");
        screen.returnResult(screen.activity, search);
        // Forwarding leaves the current screen in place, so there is no newIntent; the snackbar is
        // the only sign that the forward went through.
        screen.await("forwarded", () -> "Forwarded".equals(TeamScreen.snackbar(screen.activity)));

        UiTestHost.find(screen.activity, R.id.view_conversations_fab).performClick();
        search = screen.openStarted(screen.activity);
        pick(search, "design", 0, "#design");
        screen.returnResult(screen.activity, search);
        screen.controller.newIntent(UiTestHost.launched(screen.activity));
        screen.await("design", () -> screen.activity.getTitle().toString().trim().equals("design"));
        // row waits until the message is shown and fails on timeout, so this line is the final
        // check.
        screen.row(UiTestHost.find(screen.activity, R.id.message_list_rv), "see the spec");
    }

    /** Types the query, turns to the tab and taps the result showing the text; search then closes. */
    private void pick(SearchActivity search, String query, int tab, String text) throws Exception {
        screen.query(search, query);
        ((TabLayout) UiTestHost.find(search, R.id.tabs)).getTabAt(tab).select();
        ViewPager pager = UiTestHost.find(search, R.id.pager);
        // Results are read only once the pager has settled on the chosen page.
        screen.await("tab " + tab, () -> pager.getCurrentItem() == tab);
        RecyclerView results = TeamScreen.results(search, tab == 0 ? SearchGroupResultsView.class
                : SearchMemberResultsView.class);
        View row = screen.row(results, text);
        // Member rows react only to touch events, so they get a real down/up tap; channel rows
        // respond to performClick.
        if (tab == 1) {
            TeamScreen.tap(results, row);
        } else {
            row.performClick();
        }
        // returnResult asserts that search is finishing, so the wait must end first.
        screen.await("search closed", search::isFinishing);
    }
}
