/*
 * Signs in through MainScreenSupport and stars three conversations before the screen opens: the
 * direct one with the second team member, one with a newly joined user, and a new public group.
 * The test then polls the drawer's rows to check the section header and each user's presence
 * colour. It checks Bob's unread badge, both its number and how it is drawn, and checks his
 * indicator again after his connection closes. The helpers indicatorColor and colorOf read colours
 * back from the tint filters on row images, using 0 for a hidden indicator or an untinted image.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.ui.MainScreenSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The navigation drawer lists the pinned conversations; Bob's row shows his presence
 * (online beside Carol, who is offline, then offline once he disconnects) and the count of his
 * unread messages, drawn in white on the badge's circle.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {
    /**
     * A field so tearDown can reach it; the test assigns it as its first step.
     */
    private MainScreenSupport screen;

    @After
    public void tearDown() {
        // Runs after the test whether it passes or fails.
        screen.close();
    }

    @Test
    public void pinnedConversationsWithPresenceAndUnread() throws Exception {
        screen = MainScreenSupport.signIn();
        TeamSession session = screen.team.session;
        // toBlocking().single() waits for each RxJava result, so the direct conversation is
        // fetched and starred before the next step starts.
        session.starConversation(session.conversationManager()
                .getConversation(screen.team.secondId, PinableTargetType.User).toBlocking().single())
                .toBlocking().single();
        // This user joins only long enough to get an id, and its connection closes at once, so the
        // starred row for it should show offline.
        ImTestSupport.RawClient carol = ImTestSupport.RawClient.signUpAndConnect("carol@example.org");
        // The join reply is JSON, and the new member's id is read from profile.user_id.
        long carolId = carol.request(0, 0, "join_team", "team_id", screen.teamId, "reason", "team_domain")
                .path("profile").path("user_id").asLong();
        carol.closeBlocking();
        session.starConversation(session.conversationManager()
                .getConversation(carolId, PinableTargetType.User).toBlocking().single()).toBlocking().single();
        // A public group gives the starred section a group row beside the two user rows.
        long design = session.createGroup("design", GroupType.Public, "").toBlocking().single().id;
        session.starConversation(session.conversationManager()
                .getConversation(design, PinableTargetType.Group).toBlocking().single()).toBlocking().single();
        // Opened only after all three stars are in place.
        screen.open();

        // Rows arrive asynchronously, so the test polls until both the group row and Bob's row
        // exist before reading the header.
        screen.await("pinned rows", () -> screen.drawerRow("#design") != null && screen.drawerRow("@bob") != null);
        assertEquals(screen.activity.getString(R.string.section_header_starred), ((TextView) UiTestHost.find(
                screen.activity, R.id.conversation_section_header_tv)).getText().toString());
        int online = screen.activity.getResources().getColor(R.color.status_online);
        int offline = screen.activity.getResources().getColor(R.color.status_offline);
        // Both rows are checked in one condition, so the wait ends only when they hold together; a
        // hidden indicator reads as 0 and keeps the wait going.
        screen.await("Bob online beside Carol offline", () -> indicatorColor(screen.drawerRow("@bob")) == online
                && indicatorColor(screen.drawerRow("@carol")) == offline);

        // Bob sends Ann a direct message, which gives his row one unread.
        screen.bobSays("user", screen.annId, "ping");
        screen.await("unread badge",
                () -> MainScreenSupport.badge(screen.drawerRow("@bob"), R.id.conversation_section_badge_tv) == 1);
        // The group received nothing, so its badge reads 0.
        assertEquals(0, MainScreenSupport.badge(screen.drawerRow("#design"), R.id.conversation_section_badge_tv));
        ImageView badge = screen.drawerRow("@bob").findViewById(R.id.conversation_section_badge_tv);
        // The count is drawn rather than held as view text, so the badge is drawn into a bitmap of
        // its own size and ShadowCanvas records the text calls; event 0 is the first text drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888));
        badge.draw(canvas);
        ShadowCanvas.TextHistoryEvent count = shadowOf(canvas).getDrawnTextEvent(0);
        assertEquals("1", count.text);
        assertEquals(Color.WHITE, count.paint.getColor());
        // The circle's colour is the badge drawable's PorterDuff tint.
        assertEquals(screen.activity.getResources().getColor(R.color.badge), colorOf(badge));

        // Closing Bob's own connection should turn his indicator to the offline colour, while the
        // group row stays in the drawer.
        screen.team.second.closeBlocking();
        screen.await("Bob offline", () -> indicatorColor(screen.drawerRow("@bob")) == offline);
        assertNotNull(screen.drawerRow("#design"));
    }

    private static int indicatorColor(View row) {
        ImageView indicator = row.findViewById(R.id.user_online_indicator_iv);
        // A hidden indicator gives 0 instead of its tint.
        return indicator.getVisibility() == View.VISIBLE ? colorOf(indicator) : 0;
    }

    private static int colorOf(ImageView view) {
        // Only a PorterDuffColorFilter carries a colour to read here; a drawable with no filter
        // gives 0.
        PorterDuffColorFilter filter = (PorterDuffColorFilter) view.getDrawable().getColorFilter();
        return filter != null ? filter.getColor() : 0;
    }
}
