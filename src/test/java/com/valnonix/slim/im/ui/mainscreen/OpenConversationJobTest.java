/*
 * Drives one signed-in main screen through MainScreenSupport: Bob's direct conversation is starred
 * and given two messages before the screen opens, so SlimBox first shows his row with an unread
 * badge of 2. Each tap makes the activity launch an intent, which deliver() hands back to the same
 * activity. Because lists and badges are rebuilt asynchronously, each check runs inside await,
 * which retries its condition. The draft check then leaves Bob's conversation twice: back to
 * SlimBox and on to the premier group, then returns to Bob through the drawer.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.ui.MainScreenSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bob's conversation opened from its SlimBox row shows the history and clears the unread
 * count; a half-written message survives a switch to another conversation and back through the
 * drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenConversationJobTest {
    private MainScreenSupport screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void openShowsHistoryClearsUnreadKeepsDraft() throws Exception {
        screen = MainScreenSupport.signIn();
        TeamSession session = screen.team.session;
        // Each call is made blocking with toBlocking().single(), so the star is stored before the
        // screen opens; the later drawerRow("@bob") lookups rely on Bob being listed in the
        // drawer.
        session.starConversation(session.conversationManager()
                .getConversation(screen.team.secondId, PinableTargetType.User).toBlocking().single())
                .toBlocking().single();
        // Both messages arrive before open(), so neither is read on arrival and the badge awaited
        // below counts them as 2.
        screen.bobSays("user", screen.annId, "one");
        screen.bobSays("user", screen.annId, "two");
        screen.open();

        RecyclerView box = UiTestHost.find(screen.activity, R.id.slim_box_message_list);
        // The row is looked up again inside the condition rather than kept, because the
        // RecyclerView may rebind its child views between polls.
        screen.await("Bob's row with 2 unread", () -> MainScreenSupport.row(box, R.id.message_snippet_tv, "two") != null
                && MainScreenSupport.badge(MainScreenSupport.row(box, R.id.message_snippet_tv, "two"),
                R.id.conversation_badge_tv) == 2);
        screen.tap(box, MainScreenSupport.row(box, R.id.message_snippet_tv, "two"));
        // The tap only launches an intent; delivering it back to the activity is what actually
        // opens the conversation.
        screen.deliver(UiTestHost.launched(screen.activity));

        RecyclerView messages = UiTestHost.find(screen.activity, R.id.message_list_rv);
        screen.await("history", () -> MainScreenSupport.row(messages, R.id.message_content_tv, "one") != null
                && MainScreenSupport.row(messages, R.id.message_content_tv, "two") != null);
        assertTrue(screen.activity.getTitle().toString().endsWith("bob"));
        // Unread must be cleared in both places, the drawer's section badge and the SlimBox badge,
        // before the test moves on.
        screen.await("unread cleared", () -> MainScreenSupport.badge(screen.drawerRow("@bob"),
                R.id.conversation_section_badge_tv) == 0
                && MainScreenSupport.badge(MainScreenSupport.row(box, R.id.message_snippet_tv, "two"),
                R.id.conversation_badge_tv) == 0);

        ((EditText) UiTestHost.find(screen.activity, R.id.message_text_et)).setText("see you at");
        screen.activity.onBackPressed();
        String premier = screen.team.premier.name;
        screen.await("premier row", () -> MainScreenSupport.row(box, R.id.message_from_tv, premier) != null);
        screen.tap(box, MainScreenSupport.row(box, R.id.message_from_tv, premier));
        screen.deliver(UiTestHost.launched(screen.activity));
        screen.await("premier opened", () -> screen.activity.getTitle().toString().endsWith(premier));
        // The premier group's composer is empty, so the draft typed for Bob stays with his
        // conversation and is not carried over.
        assertEquals("", ((EditText) UiTestHost.find(screen.activity, R.id.message_text_et)).getText().toString());

        View bob = screen.drawerRow("@bob");
        ListView drawer = (ListView) bob.getParent();
        // performItemClick returns true only if the list has a click listener, so the assertion
        // also shows the drawer handles the tap.
        assertTrue(drawer.performItemClick(bob, drawer.getPositionForView(bob), 0));
        // Runs the queued main-thread work, so the conversation switch is processed before the
        // editor is looked up.
        screen.ui.idle();
        EditText editor = UiTestHost.find(screen.activity, R.id.message_text_et);
        screen.await("draft", () -> "see you at".equals(editor.getText().toString()));
        RecyclerView again = UiTestHost.find(screen.activity, R.id.message_list_rv);
        screen.await("history again", () -> MainScreenSupport.row(again, R.id.message_content_tv, "two") != null);
    }
}
