package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.im.ui.MainScreenSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SlimBox lists the newest conversations with their last message, moves a conversation to
 * the top when a message arrives in it, and loads the older ones when scrolled to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class SlimBoxJobTest {
    private MainScreenSupport screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void browseSlimBox() throws Exception {
        screen = MainScreenSupport.signIn();
        // 20 groups of Ann's, Bob's direct message, then Bob in the premier group: 22 conversations,
        // one more page than the 20 SlimBox loads first. Message times are in seconds.
        for (int i = 1; i <= 20; i++) {
            screen.team.session.createGroup("g" + i, GroupType.Public, "").toBlocking().single();
        }
        Thread.sleep(1100);
        screen.bobSays("user", screen.annId, "hi ann");
        Thread.sleep(1100);
        screen.bobSays("group", screen.team.premier.id, "hello everyone");
        screen.open();

        RecyclerView list = UiTestHost.find(screen.activity, R.id.slim_box_message_list);
        screen.await("first page", () -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 2);
        assertEquals("hello everyone", text(list.getChildAt(0), R.id.message_snippet_tv));
        assertEquals("hi ann", text(list.getChildAt(1), R.id.message_snippet_tv));

        // A new direct message moves Bob's conversation above the premier group.
        Thread.sleep(1100);
        screen.bobSays("user", screen.annId, "are you there?");
        screen.await("Bob's conversation on top",
                () -> "are you there?".equals(text(list.getChildAt(0), R.id.message_snippet_tv)));
        assertEquals("hello everyone", text(list.getChildAt(1), R.id.message_snippet_tv));
        assertEquals(20, list.getAdapter().getItemCount());

        // Scrolling to the end loads the two oldest groups.
        list.scrollToPosition(19);
        screen.await("second page", () -> list.getAdapter().getItemCount() == 22);
        list.scrollToPosition(21);
        screen.await("oldest group", () -> MainScreenSupport.row(list, R.id.message_from_tv, "g1") != null);
        assertNotNull(MainScreenSupport.row(list, R.id.message_from_tv, "g2"));
    }

    private static String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}
