package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Ann pins her direct conversation with Bob from the toolbar's pin item and unpins it again;
 * the item's title follows, the server reports each change back and the drawer lists Bob in its
 * first section (Starred) while he is pinned. SlimBox and the premier group show no pin item.
 */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest {
    private MainScreenSupport main;
    private ConversationSteps screen;

    @After
    public void tearDown() {
        main.close();
    }

    @Test
    public void pinAndUnpinConversation() throws Exception {
        main = MainScreenSupport.signIn();
        main.open();
        screen = new ConversationSteps(main);
        assertFalse("pin over SlimBox", pin().isVisible());
        // The team's premier group can't be pinned: the item goes once the conversation is up.
        screen.open(AccountUtils.createConversationIntent(main.team.premier), main.team.premier.name);
        main.await("no pin on the premier group", () -> !pin().isVisible());

        screen.open(AccountUtils.createConversationIntent(main.team.secondId, PinableTargetType.User), "bob");
        String pinTitle = main.activity.getString(R.string.action_pin_unpin_pin);
        String unpinTitle = main.activity.getString(R.string.action_pin_unpin_unpin);
        main.await("pin item", () -> pin().isVisible() && pinTitle.contentEquals(pin().getTitle()));

        main.team.events.clear();
        assertTrue(main.activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_pin, 0));
        main.await("unpin title", () -> unpinTitle.contentEquals(pin().getTitle()) && pin().getActionView() == null);
        assertEquals(TeamEvent.OperateType.STAR, starEvent().getOperateType());
        StickyListHeadersListView drawer = UiTestHost.find(main.activity, R.id.conversation_list_rv);
        main.await("Bob in the drawer", () -> main.drawerRow("@bob") != null);
        // No other section comes before Bob's row: it sits under the first header.
        for (int i = drawer.getPositionForView(main.drawerRow("@bob")); i > 0; i--) {
            assertEquals(drawer.getAdapter().getHeaderId(0), drawer.getAdapter().getHeaderId(i));
        }

        assertTrue(main.activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_pin, 0));
        main.await("pin title", () -> pinTitle.contentEquals(pin().getTitle()) && pin().getActionView() == null);
        assertEquals(TeamEvent.OperateType.UNSTAR, starEvent().getOperateType());
    }

    /** The toolbar's pin item (the menu is built again on each invalidation). */
    private MenuItem pin() {
        return main.activity.getToolbar().getMenu().findItem(R.id.menu_pin);
    }

    private TeamEvent starEvent() throws InterruptedException {
        for (TeamEvent event; (event = main.team.events.poll(ImTestSupport.TIMEOUT, TimeUnit.SECONDS)) != null; ) {
            if (event.getTargetId() == main.team.secondId && (event.getOperateType() == TeamEvent.OperateType.STAR
                    || event.getOperateType() == TeamEvent.OperateType.UNSTAR)) {
                return event;
            }
        }
        throw new AssertionError("no star event");
    }
}
