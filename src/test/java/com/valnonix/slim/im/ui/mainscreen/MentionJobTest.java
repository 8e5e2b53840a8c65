/*
 * Tests the composer's mention picker in the premier group, with ShadowThreadedFilter installed
 * for the class. Typing "hi @bo" raises a popup of members; the test clicks the row whose nickname
 * contains bob and expects the text to become "hi @bob ". After the send, it reads Bob's create
 * events until a text message arrives and checks that the mention is encoded with his id, then
 * waits for Ann's row. Last, it checks that the popup comes back for a new "@bo" and closes once
 * other text follows.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.im.ui.ShadowThreadedFilter;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.widgets.edit.SlimEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Ann types "@bo" in the premier group, picks Bob from the suggestions and sends; Bob gets
 * the mention in the &lt;@user|id|name&gt; form and Ann's list shows her message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowThreadedFilter.class)
public class MentionJobTest {
    private MainScreenSupport screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void sendMentionPickedFromSuggestions() throws Exception {
        screen = MainScreenSupport.signIn();
        screen.open();
        screen.deliver(AccountUtils.createConversationIntent(screen.team.premier));
        RecyclerView messages = UiTestHost.find(screen.activity, R.id.message_list_rv);
        screen.await("history", () -> messages.getAdapter().getItemCount() > 0);

        SlimEditText editor = UiTestHost.find(screen.activity, R.id.message_text_et);
        screen.showWindow();
        editor.requestFocus();
        // Appending to the Editable fires the editor's text watchers the same way typing does.
        editor.getText().append("hi @bo");
        screen.await("suggestions", editor::isPopupShowing);
        // The popup's ListView comes from the latest ListPopupWindow the shadow app recorded.
        ListView suggestions = shadowOf(screen.ui.app).getLatestListPopupWindow().getListView();
        View bob = null;
        // Scans the visible suggestions only; if several contain bob the last one wins, and if
        // none do, bob stays null.
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            TextView name = suggestions.getChildAt(i).findViewById(R.id.member_nickname_tv);
            if (name != null && name.getText().toString().contains("bob")) {
                bob = suggestions.getChildAt(i);
            }
        }
        assertTrue(suggestions.performItemClick(bob, suggestions.getPositionForView(bob), 0));
        // The typed "@bo" is replaced by the full nickname followed by a space.
        assertEquals("hi @bob ", editor.getText().toString());

        UiTestHost.find(screen.activity, R.id.message_send_btn).performClick();
        screen.ui.idle();
        // An empty editor shows the text was taken by the send.
        assertEquals("", editor.getText().toString());
        JsonNode received;
        do {
            received = screen.team.second.event("evt_create_msg").path("message");
        } while (!"msg_text".equals(received.path("msg_type").asText()));
        // The wire form carries the user id and name, while Ann's row shows the readable "hi
        // @bob".
        assertEquals("hi <@user|" + screen.team.secondId + "|bob>", received.path("content").asText());
        screen.await("Ann's message",
                () -> MainScreenSupport.row(messages, R.id.message_content_tv, "hi @bob") != null);

        // Typing on past a mention clears the suggestions instead of keeping the last ones.
        editor.getText().append("@bo");
        screen.await("suggestions again", editor::isPopupShowing);
        editor.getText().append(" hello");
        screen.await("suggestions cleared", () -> !editor.isPopupShowing());
    }
}
