/*
 * Adds Bob to a fresh private group from the control pane's add button. The group is created
 * through the session, and the pane must count one member before MemberInviteActivity is opened.
 * After Bob is picked, the home item closes the invite screen and returnResult hands its result to
 * the main activity. The test then checks the pane's count and rows, the session's member list and
 * the second member's "evt_invite_join" event.
 */
package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.GroupType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the control pane's add button Ann searches the team for people outside her group
 * "design" (Ann herself is not offered), picks Bob and confirms; the pane lists him and the server
 * has him in the group.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberInviteJobTest {
    private TeamScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void addsBobToTheGroup() throws Exception {
        screen = new TeamScreen();
        GroupProfile design = screen.team.session.createGroup("design", GroupType.Private, "").toBlocking().single();
        screen.openConversation(design);
        screen.activity.drawerController.openDrawer(DrawerController.DrawerType.ControlPane);
        TextView members = UiTestHost.find(screen.activity, R.id.control_pane_category_member_tv);
        screen.await("members", () -> "Members (1)".contentEquals(members.getText()));

        UiTestHost.find(screen.activity, R.id.add_member_btn).performClick();
        MemberInviteActivity invite = screen.openStarted(screen.activity);
        RecyclerView outsiders = UiTestHost.find(invite, R.id.results_rv);
        // Bob is listed among the outsiders before anything is typed.
        screen.row(outsiders, "bob");
        invite.getSearchView().setQuery("example", false);
        // Waiting for Bob's old row to disappear makes sure the row found next belongs to the
        // query's results, not to the first list.
        screen.await("list cleared", () -> TeamScreen.findRow(outsiders, "bob") == null);
        TeamScreen.tap(outsiders, screen.row(outsiders, "bob"));
        // A single result after the query shows that Bob is the only one offered; Ann is excluded.
        assertEquals(1, outsiders.getAdapter().getItemCount());
        shadowOf(invite).clickMenuItem(android.R.id.home);
        screen.await("invited", invite::isFinishing);
        screen.returnResult(screen.activity, invite);

        screen.await("two members", () -> "Members (2)".contentEquals(members.getText()));
        screen.row((ListView) UiTestHost.find(screen.activity, R.id.control_pane_func_lv), "bob");
        // Confirms through the session that the group's members include the second user's id.
        assertTrue(screen.team.session.getMembersOfGroup(design).toBlocking().single().stream()
                .anyMatch(member -> member.id == screen.team.secondId));
        // The event's member count of 2 covers Ann and Bob.
        assertEquals(2, screen.team.second.event("evt_invite_join").path("group").path("n_members").asInt());
    }
}
