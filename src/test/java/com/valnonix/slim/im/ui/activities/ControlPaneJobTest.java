/*
 * Runs the control pane against one team session that TeamScreen builds. Most of the state is
 * seeded first, while no screen is showing yet: bobSays sends each message as the second member
 * through raw "send_message" requests, that member highlights one message, and Ann stars another
 * through her own Conversation object. Only after that is the group opened, followed by the drawer
 * and then each list button in turn. assertLists finishes and destroys every list screen before
 * the next button is pressed, so every check starts again from the main activity.
 */
package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.Conversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the team's group Ann opens the control pane: it lists both members (a tap opens the
 * member's profile), and its buttons open the group's files, Ann's starred messages, the
 * highlights and Ann's mentions, each showing just its message.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPaneJobTest {
    /**
     * The team, session and main activity that this test drives. The test creates it itself and
     * tearDown closes it.
     */
    private TeamScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void controlPaneListsMembersAndMessageKinds() throws Exception {
        screen = new TeamScreen();
        // Ann's user id is needed to build the mention markup in the second message.
        long ann = screen.team.session.getCurrentUser().id;
        // The file message is the only entry expected later under Files.
        bobSays("msg_file", ImmutableMap.of("uuid", "f1", "filename", "minutes.txt",
                "filetype", "text/plain", "filesize", 12));
        // The content holds a mention of Ann in the "<@user|id|ann>" form, which is why this
        // message is expected under Mentions.
        bobSays("msg_text", "<@user|" + ann + "|ann> please review");
        // The server's message ids are kept so that "deadline" can be starred and "lunch"
        // highlighted further down.
        long deadline = bobSays("msg_text", "the deadline is friday");
        long lunch = bobSays("msg_text", "lunch at noon");
        // The highlight is made by the second member through a raw request that names the lunch
        // message id and the premier group as its target.
        screen.team.second.request(25, screen.team.session.getProfile().id, "highlight_message", "msg_id", lunch,
                "target", screen.team.premier.id, "target_type", "group");
        // The star is set through Ann's own session, so the message counts among her starred
        // messages rather than the sender's.
        Conversation group = screen.team.session.conversationManager()
                .getConversation(screen.team.premier.id, screen.team.premier.getTargetType()).toBlocking().single();
        // Reads the 20 newest history messages. Only four were sent, so the deadline message is
        // surely among them and is matched by id.
        for (Message message : group.getHistoryMessages(0, 20).toBlocking().single().messages()) {
            if (message.id == deadline) {
                group.starMessage(message).toBlocking().single();
            }
        }
        RecyclerView history = screen.openConversation(screen.team.premier);
        // Waiting for the last message's row shows that the history has loaded before the drawer
        // opens over it.
        screen.row(history, "lunch at noon");

        screen.activity.drawerController.openDrawer(DrawerController.DrawerType.ControlPane);
        TextView members = UiTestHost.find(screen.activity, R.id.control_pane_category_member_tv);
        // "Members (2)" means Ann and Bob. Waiting for it also makes sure the member list has been
        // filled before a row is looked up.
        screen.await("members", () -> "Members (2)".contentEquals(members.getText()));
        ListView memberList = UiTestHost.find(screen.activity, R.id.control_pane_func_lv);
        View bob = screen.row(memberList, "bob");
        // A tap on Bob's row is checked through the intent the main activity launched, which must
        // target UserProfileActivity.
        memberList.performItemClick(bob, memberList.getPositionForView(bob), 0);
        assertEquals(UserProfileActivity.class.getName(), UiTestHost.launched(screen.activity).getComponent().getClassName());

        // Each of the four buttons must list exactly one message: the one that fits its kind.
        assertLists(R.id.view_all_files_btn, "Files", "minutes.txt");
        assertLists(R.id.view_stars_btn, "Starred", "the deadline is friday");
        assertLists(R.id.view_highlight_btn, "Highlights", "lunch at noon");
        assertLists(R.id.view_mentions_btn, "Mentions", "please review");
    }

    /**
     * Sends one message into the premier group as the second member and returns the "msg_id" from
     * the reply as a long. The client_msg_id is fixed at 1 on every call.
     */
    private long bobSays(String type, Object content) throws Exception {
        return screen.team.second.request(25, screen.team.session.getProfile().id, "send_message", "client_msg_id", 1,
                "message", ImmutableMap.of("msg_type", type, "target", screen.team.premier.id,
                        "target_type", "group", "content", content)).path("msg_id").asLong();
    }

    /** The button opens the list under its title, showing the one message and no other. */
    private void assertLists(int button, String title, String text) throws Exception {
        UiTestHost.find(screen.activity, button).performClick();
        TeamMessageActivity messages = screen.openStarted(screen.activity);
        // The title that the list screen shows tells which kind of list the button opened.
        assertEquals(title, messages.getTitle().toString());
        RecyclerView list = UiTestHost.find(messages, R.id.message_list_rv);
        screen.row(list, text);
        // A count of exactly 1 proves that the other three seeded messages are filtered out, not
        // just that the expected one is present.
        assertEquals(1, list.getAdapter().getItemCount());
        // The screen is finished and destroyed so that the next button opens a fresh
        // TeamMessageActivity.
        messages.finish();
        screen.destroy(messages);
    }
}
