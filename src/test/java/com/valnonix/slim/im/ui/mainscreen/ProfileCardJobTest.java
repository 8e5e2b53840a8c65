/*
 * Tests the profile card in three steps. Bob's group message carries mention markup that renders
 * as "ask @ann about it", which lets ConversationSteps find the row both times the group is
 * opened. Cards are read from ShadowDialog's latest dialog via shownCard. What Ann sends is
 * checked through the event queue of Bob's account (team.second), which receives what the server
 * relays to him. The two text helpers read a TextView by id from a dialog or from a view.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.im.ui.activities.UserProfileActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.widgets.renderers.TouchableSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * In the team's group, Bob's avatar opens his profile card, whose "send message" opens the
 * direct conversation with him, where Ann writes to him; the @mention in his message opens the
 * mentioned user's card, whose "profile" opens the profile screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileCardJobTest {
    private MainScreenSupport main;
    private ConversationSteps screen;

    @After
    public void tearDown() {
        main.close();
    }

    @Test
    public void cardFromAvatarAndMention() throws Exception {
        main = MainScreenSupport.signIn();
        screen = new ConversationSteps(main);
        // The markup "<@user|id|ann>" is rendered in the row as "@ann", which is why the row is
        // looked up by "ask @ann about it".
        main.bobSays("group", main.team.premier.id, "ask <@user|" + main.annId + "|ann> about it");
        main.open();
        RecyclerView list = screen.open(AccountUtils.createConversationIntent(main.team.premier),
                main.team.premier.name);

        // Bob's avatar: his card, then a message to him from it.
        screen.row(list, "ask @ann about it").findViewById(R.id.message_user_avatar_iv).performClick();
        Dialog card = shownCard();
        assertEquals("bob", text(card, R.id.card_nickname_tv));
        assertEquals("bob@example.org", text(card, R.id.card_email_tv));
        card.findViewById(R.id.card_send_message_btn).performClick();
        main.ui.idle();
        // Choosing "send message" must also dismiss the card.
        assertEquals(false, card.isShowing());
        Intent link = UiTestHost.launched(main.activity);
        // Resolves the intent against the package manager, so the check accepts an implicit link
        // as long as it lands on SlimActivity.
        assertEquals(SlimActivity.class.getName(),
                link.resolveActivity(main.activity.getPackageManager()).getClassName());
        screen.open(link, "bob");
        screen.send("hi bob");
        JsonNode received;
        // Bob's queue can hold other message-creation events, such as group messages; events are
        // skipped until one aimed at a direct conversation appears.
        do {
            received = main.team.second.event("evt_create_msg");
        } while (!"user".equals(received.path("target_type").asText()));
        assertEquals("hi bob", received.path("message").path("content").asText());
        assertEquals(main.annId, received.path("target").asLong());

        // The @mention in Bob's group message: Ann's card, then her profile screen.
        list = screen.open(AccountUtils.createConversationIntent(main.team.premier), main.team.premier.name);
        TextView content = screen.row(list, "ask @ann about it").findViewById(R.id.message_content_tv);
        // The spans are collected over the whole text; there must be exactly one TouchableSpan,
        // the mention, and its handler is then called as a tap would.
        TouchableSpan[] mentions = ((Spanned) content.getText()).getSpans(0, content.length(), TouchableSpan.class);
        assertEquals(1, mentions.length);
        mentions[0].onClick(content);
        card = shownCard();
        assertEquals("ann", text(card, R.id.card_nickname_tv));
        card.findViewById(R.id.card_profile_detail_btn).performClick();
        Intent profile = UiTestHost.launched(main.activity);
        // Unlike the send-message link, this intent is explicit, so its component names the
        // profile screen directly.
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        UserProfileActivity screenOfAnn = main.ui.open(profile);
        assertEquals("ann", text(screenOfAnn.findViewById(R.id.card_nickname_tv)));
        assertEquals("ann@example.org", text(screenOfAnn.findViewById(R.id.card_email_tv)));
    }

    /**
     * All three conditions are needed: until the new card appears, the latest dialog can still be
     * the earlier, dismissed card, and the nickname view proves the dialog uses the card layout.
     */
    private Dialog shownCard() throws InterruptedException {
        main.await("profile card", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.card_nickname_tv) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
