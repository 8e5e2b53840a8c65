package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.ui.MainScreenSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: the navigation drawer lists the pinned conversations; Bob's row shows his presence
 * (online, then offline once he disconnects) and the count of his unread messages.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {
    private MainScreenSupport screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void pinnedConversationsWithPresenceAndUnread() throws Exception {
        screen = MainScreenSupport.signIn();
        TeamSession session = screen.team.session;
        session.starConversation(session.conversationManager()
                .getConversation(screen.team.secondId, PinableTargetType.User).toBlocking().single())
                .toBlocking().single();
        long design = session.createGroup("design", GroupType.Public, "").toBlocking().single().id;
        session.starConversation(session.conversationManager()
                .getConversation(design, PinableTargetType.Group).toBlocking().single()).toBlocking().single();
        screen.open();

        screen.await("pinned rows", () -> screen.drawerRow("#design") != null && screen.drawerRow("@bob") != null);
        assertEquals(screen.activity.getString(R.string.section_header_starred), ((TextView) UiTestHost.find(
                screen.activity, R.id.conversation_section_header_tv)).getText().toString());
        int online = screen.activity.getResources().getColor(R.color.status_online);
        screen.await("Bob online", () -> indicatorColor(screen.drawerRow("@bob")) == online);

        screen.bobSays("user", screen.annId, "ping");
        screen.await("unread badge",
                () -> MainScreenSupport.badge(screen.drawerRow("@bob"), R.id.conversation_section_badge_tv) == 1);
        assertEquals(0, MainScreenSupport.badge(screen.drawerRow("#design"), R.id.conversation_section_badge_tv));

        screen.team.second.closeBlocking();
        int offline = screen.activity.getResources().getColor(R.color.status_offline);
        screen.await("Bob offline", () -> indicatorColor(screen.drawerRow("@bob")) == offline);
        assertNotNull(screen.drawerRow("#design"));
    }

    private static int indicatorColor(View row) {
        ImageView indicator = row.findViewById(R.id.user_online_indicator_iv);
        PorterDuffColorFilter filter = (PorterDuffColorFilter) indicator.getDrawable().getColorFilter();
        return indicator.getVisibility() == View.VISIBLE && filter != null ? filter.getColor() : 0;
    }
}
