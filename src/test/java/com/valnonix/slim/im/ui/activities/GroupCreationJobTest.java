/*
 * Creates two groups through GroupCreationActivity: a private group first, then a sub-group
 * started from a message's action sheet. Both follow the same closing steps. The creation screen
 * is closed with menu_done, its result goes back to the main activity through screen.returnResult,
 * and the intent that activity then launched is delivered to it with controller.newIntent. After
 * that the main activity's title must name the new conversation. The private group is checked
 * through the "evt_invite_join" event the second member receives, and the sub-group through its
 * message list.
 */
package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From SlimBox's group button Ann makes a private group "release" with Bob invited (a missing
 * name is refused first, and the screen is recreated before the type is switched), and it opens;
 * from the action sheet of Bob's message she makes a channel under it, named after the message,
 * which opens holding the message.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCreationJobTest {
    private TeamScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void createsGroupAndSubGroupOfAMessage() throws Exception {
        screen = new TeamScreen();
        UiTestHost.find(screen.activity, R.id.create_group_fab).performClick();
        GroupCreationActivity create = screen.openStarted(screen.activity);
        EditText name = UiTestHost.find(create, R.id.name_et);
        // Pressing done with an empty name leaves the screen open and sets an error on the name
        // field.
        shadowOf(create).clickMenuItem(R.id.menu_done);
        assertEquals("The name cannot be empty", name.getError().toString());

        // Recreated (as on a rotation): the restored form still hears the type switch.
        create = screen.recreate(create);
        name = UiTestHost.find(create, R.id.name_et);
        // The switch is clicked on the recreated screen. The "private" group_type in the invite
        // event later shows that the click still took effect.
        UiTestHost.find(create, R.id.group_type_switch).performClick();
        assertEquals("New group", ((CollapsingToolbarLayout) UiTestHost.find(create, R.id.collapsing_toolbar)).getTitle());
        name.setText("release");
        UiTestHost.find(create, R.id.invite_btn).performClick();
        MemberInviteActivity invite = screen.openStarted(create);
        RecyclerView people = UiTestHost.find(invite, R.id.results_rv);
        TeamScreen.tap(people, screen.row(people, "bob"));
        shadowOf(invite).clickMenuItem(android.R.id.home);
        screen.await("invitees picked", invite::isFinishing);
        // The invitee pick must be handed back to the creation screen before done is pressed, or
        // Bob would not be in the new group.
        screen.returnResult(create, invite);
        shadowOf(create).clickMenuItem(R.id.menu_done);
        screen.await("group created", create::isFinishing);
        screen.returnResult(screen.activity, create);
        // The intent the main activity started after creation is delivered back to it, which is
        // how the new group gets opened.
        screen.controller.newIntent(UiTestHost.launched(screen.activity));
        // The title is trimmed before comparing, so any padding around the group name is ignored.
        screen.await("release opened", () -> screen.activity.getTitle().toString().trim().equals("release"));
        // The second member's "evt_invite_join" event shows both that Bob was invited and the name
        // and type the group was made with.
        JsonNode invited = screen.team.second.event("evt_invite_join").path("group");
        assertEquals("release", invited.path("name").asText());
        assertEquals("private", invited.path("group_type").asText());

        // The second member posts the message that the sub-group is made from.
        screen.team.second.request(25, screen.team.session.getProfile().id, "send_message", "client_msg_id", 1,
                "message", ImmutableMap.of("msg_type", "msg_text", "target", screen.team.premier.id,
                        "target_type", "group", "content", "ship it friday"));
        RecyclerView history = screen.openConversation(screen.team.premier);
        // Opens the action sheet on Bob's message row and chooses "Create a sub-group", which
        // starts a GroupCreationActivity.
        screen.messageAction(history, "ship it friday", "Create a sub-group");
        GroupCreationActivity sub = screen.openStarted(screen.activity);
        // The name is prefilled as "Re: " followed by the message text, so done succeeds without
        // typing anything.
        assertEquals("Re: ship it friday", ((EditText) UiTestHost.find(sub, R.id.name_et)).getText().toString());
        shadowOf(sub).clickMenuItem(R.id.menu_done);
        screen.await("sub-group created", sub::isFinishing);
        screen.returnResult(screen.activity, sub);
        screen.controller.newIntent(UiTestHost.launched(screen.activity));
        screen.await("sub-group opened", () -> screen.activity.getTitle().toString().trim().equals("Re: ship it friday"));
        // The new sub-group's list must hold the original message.
        screen.row(UiTestHost.find(screen.activity, R.id.message_list_rv), "ship it friday");
    }
}
