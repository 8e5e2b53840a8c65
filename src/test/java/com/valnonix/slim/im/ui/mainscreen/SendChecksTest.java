/*
 * Bob (team.second) creates a public group with a raw server request, and Ann's screen opens it by
 * delivering a conversation intent, without ever joining. The blank check compares the message
 * list's item count before and after the click. The refusal check waits for the failure icon on
 * the sent row. It then drains Bob's event queue, one poll of up to a second at a time, so no text
 * message may have reached him.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The composer's checks: a message of blanks is not sent (a toast says so), and a message the
 * server refuses (Ann writes in Bob's public group without joining it) is shown as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class SendChecksTest {
    private MainScreenSupport screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void blankNotSentRefusedShownFailed() throws Exception {
        screen = MainScreenSupport.signIn();
        // The request carries the team id, the command name and then alternating keys and values;
        // the new group's id is read from group.group_id in the reply.
        JsonNode news = screen.team.second.request(0, screen.teamId, "create_group", "group_name", "news",
                "group_type", "public", "group_desc", "");
        long newsId = news.path("group").path("group_id").asLong();
        screen.open();
        screen.deliver(AccountUtils.createConversationIntent(newsId, PinableTargetType.Group));
        EditText editor = UiTestHost.find(screen.activity, R.id.message_text_et);
        View send = UiTestHost.find(screen.activity, R.id.message_send_btn);
        screen.await("conversation", () -> screen.activity.getTitle().toString().endsWith("news"));

        RecyclerView messages = UiTestHost.find(screen.activity, R.id.message_list_rv);
        // Taken before sending so that a blank message added only locally would still show as a
        // changed count.
        int shown = messages.getAdapter().getItemCount();
        editor.setText("   ");
        // The send button shows even for blanks, so the click reaches the content check instead of
        // being blocked by the view.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        screen.ui.idle();
        assertEquals(screen.activity.getString(R.string.message_content_cannot_be_empty),
                ShadowToast.getTextOfLatestToast());
        assertEquals(shown, messages.getAdapter().getItemCount());

        editor.setText("anyone here?");
        send.performClick();
        screen.await("failed message", () -> failIcon(messages, "anyone here?") == View.VISIBLE);
        // The loop ends at the first poll that waits a full second with no event.
        for (JsonNode event; (event = screen.team.second.events.poll(1, TimeUnit.SECONDS)) != null; ) {
            assertNotEquals("msg_text", event.path("message").path("msg_type").asText());
        }
    }

    /**
     * Returns -1 while the row is not yet bound, a value that is none of the View visibility
     * constants, so the await above keeps polling until the row exists and its icon shows.
     */
    private static int failIcon(RecyclerView list, String text) {
        View row = MainScreenSupport.row(list, R.id.message_content_tv, text);
        return row == null ? -1 : row.findViewById(R.id.send_fail_iv).getVisibility();
    }
}
