/*
 * Runs the long-press bottom sheet of messages in the premier group as one long test. Before the
 * screen opens, Ann sends a text file and Bob sends a text message whose id is kept. The test
 * checks which items the sheet offers on Bob's message, then uses highlight, star, copy, forward
 * and sub-group on it. It follows with comment on the file and delete on a new message of Ann's.
 * bobGets confirms each step that should reach the server on Bob's connection. sheetOffering
 * reopens the sheet until it shows a message's changed flags, since a sheet reads them only when
 * it is built.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.cocosw.bottomsheet.BottomSheet;
import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.ui.activities.GroupCreationActivity;
import com.valnonix.slim.im.ui.activities.SearchActivity;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

/**
 * The long-press sheet of a message in the team's group. On Bob's message Ann highlights,
 * stars, copies, forwards it to Bob and starts a sub-group from it; she comments on her file and
 * deletes a message of her own. Bob sees what reaches him; Ann sees the sheet, the clipboard,
 * the snackbar and the rows change.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsJobTest {
    private MainScreenSupport main;
    private ConversationSteps screen;

    @After
    public void tearDown() {
        main.close();
    }

    @Test
    public void longPressSheetActions() throws Exception {
        main = MainScreenSupport.signIn();
        screen = new ConversationSteps(main);
        screen.annSendsFile("notes.txt", "text/plain", "minutes\n".getBytes(StandardCharsets.UTF_8));
        // The msg_id is the reference for the highlight event, the sub-group extra and the check
        // on the deleted message's id.
        long lunch = main.bobSays("group", main.team.premier.id, "lunch at noon").path("msg_id").asLong();
        // Bob's profile is what the search screen is made to return when forwarding.
        UserProfile bob = main.team.session.getUserById(main.team.secondId).toBlocking().single();
        main.open();
        RecyclerView list = screen.open(AccountUtils.createConversationIntent(main.team.premier),
                main.team.premier.name);

        // Bob's message: no delete.
        BottomSheet sheet = screen.sheet(screen.row(list, "lunch at noon"));
        List<String> labels = ConversationSteps.labels(sheet);
        assertTrue(labels.toString(), labels.contains(label(R.string.message_context_menu_highlight))
                && labels.contains(label(R.string.message_context_menu_star))
                && labels.contains(label(R.string.message_context_menu_copy))
                && labels.contains(label(R.string.message_context_menu_forward_message))
                && labels.contains(label(R.string.message_context_menu_create_subgroup)));
        // Delete and comment are not offered on another member's text message.
        assertFalse(labels.contains(label(R.string.message_context_menu_delete)));
        assertFalse(labels.contains(label(R.string.message_context_menu_comment)));

        screen.choose(sheet, R.string.message_context_menu_highlight);
        // A match-all predicate takes the next highlight event, whatever it is.
        assertEquals(lunch, bobGets("evt_highlight_msg", e -> true).path("msg_id").asLong());
        // Waiting for the unhighlight item shows the highlight is now in the message's flags
        // before star is chosen on that rebuilt sheet.
        screen.choose(sheetOffering(list, "lunch at noon", R.string.message_context_menu_unhighlight),
                R.string.message_context_menu_star);
        screen.choose(sheetOffering(list, "lunch at noon", R.string.message_context_menu_unstar),
                R.string.message_context_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) main.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lunch at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Forward: the search screen picks Bob, and the message reaches him directly.
        screen.choose(sheetOn(list, "lunch at noon"), R.string.message_context_menu_forward_message);
        Intent search = UiTestHost.launched(main.activity);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Answers the search screen as if Bob were picked, returning his profile under
        // search_result_extra.
        shadowOf(main.activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("search_result_extra", bob));
        // The forward goes to a user conversation, so create events that target the group are
        // skipped.
        JsonNode forwarded = bobGets("evt_create_msg", e -> "user".equals(e.path("target_type").asText()));
        assertEquals("lunch at noon", forwarded.path("message").path("content").asText());
        main.await("forwarded snackbar", () -> screen.shows(label(R.string.message_forward_success)));

        // Sub-group: the group screen opens with the message as the name.
        screen.choose(sheetOn(list, "lunch at noon"), R.string.message_context_menu_create_subgroup);
        Intent create = UiTestHost.launched(main.activity);
        assertEquals(GroupCreationActivity.class.getName(), create.getComponent().getClassName());
        // A default of -1 means that a missing extra cannot equal Bob's message id.
        assertEquals(lunch, create.getLongExtra("conversation_ref_msg_id", -1));
        EditText name = UiTestHost.find(main.ui.open(create), R.id.name_et);
        assertEquals("Re: lunch at noon", name.getText().toString());

        // Comment on Ann's file: the comment box opens over the composer and the comment reaches Bob.
        BottomSheet fileSheet = sheetOn(list, "notes.txt");
        // A file message's sheet has no copy item.
        assertFalse(ConversationSteps.labels(fileSheet).contains(label(R.string.message_context_menu_copy)));
        screen.choose(fileSheet, R.string.message_context_menu_comment);
        assertTrue(UiTestHost.find(main.activity, R.id.message_comment_box).isShown());
        screen.send("looks good");
        JsonNode comment = bobGets("evt_create_msg", e -> "msg_comment".equals(e.path("message").path("msg_type").asText()));
        assertEquals("looks good", comment.path("message").path("content").asText());

        // Ann's own message can be deleted; the row then says so, and Bob is told.
        screen.send("wrong group, sorry");
        BottomSheet own = sheetOn(list, "wrong group, sorry");
        screen.choose(own, R.string.message_context_menu_delete);
        // The deleted message was sent after Bob's, so its id is expected to be above lunch.
        assertTrue(bobGets("evt_delete_msg", e -> true).path("msg_id").asLong() > lunch);
        // The row is matched when it shows the deleted notice and the original text no longer
        // appears in the list.
        main.await("deleted row", () -> screen.shows(label(R.string.message_has_been_deleted))
                && ConversationSteps.findRow(list, "wrong group, sorry") == null);
    }

    private BottomSheet sheetOn(RecyclerView list, String text) throws InterruptedException {
        View row = screen.row(list, text);
        return screen.sheet(row);
    }

    /** The row's sheet once it offers this item (the sheet reads the message's flags when built). */
    private BottomSheet sheetOffering(RecyclerView list, String text, int item) throws Exception {
        // TIMEOUT is in seconds, so a TIMEOUT of 10 gives a deadline 10,000 ms away; past it, the
        // loop returns the last sheet even if it lacks the item.
        long end = System.currentTimeMillis() + ImTestSupport.TIMEOUT * 1000L;
        for (BottomSheet sheet = sheetOn(list, text); ; sheet = sheetOn(list, text)) {
            if (ConversationSteps.labels(sheet).contains(label(item)) || System.currentTimeMillis() > end) {
                return sheet;
            }
            // Each sheet without the item is dismissed before a new one is built, and the 100 ms
            // pause gives the flag change time to arrive.
            sheet.dismiss();
            Thread.sleep(100);
        }
    }

    private String label(int id) {
        return main.activity.getString(id);
    }

    /**
     * Reads events of one type from Bob's connection and drops each that fails match; it has no
     * deadline of its own.
     */
    private JsonNode bobGets(String opType, Predicate<JsonNode> match) throws Exception {
        for (JsonNode event = main.team.second.event(opType); ; event = main.team.second.event(opType)) {
            if (match.test(event)) {
                return event;
            }
        }
    }
}
