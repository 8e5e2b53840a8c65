package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.im.ui.activities.SlimActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * While the main screen is in the background, Bob's messages post a notification (the
 * latest message, with the count); tapping it brings the main screen back on the conversation
 * with Bob, and the notification goes away. In front, messages post none.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    private MainScreenSupport main;

    @After
    public void tearDown() {
        main.close();
    }

    @Test
    public void notificationOpensConversation() throws Exception {
        main = MainScreenSupport.signIn();
        main.open();
        ConversationSteps screen = new ConversationSteps(main);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                main.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        main.await("drawer ready", () -> screen.shows("ann"));
        // In front, a message shows in SlimBox only.
        main.bobSays("group", main.team.premier.id, "coffee?");
        main.await("SlimBox snippet", () -> screen.shows("coffee?"));
        assertEquals(0, notifications.size());

        // The home button: the drawer's pause starts the service watching for messages.
        main.controller.pause().stop();
        main.ui.idle();
        main.bobSays("group", main.team.premier.id, "standup in 5");
        main.await("group notification", () -> notifications.getNotification(1) != null);
        Notification group = notifications.getNotification(1);
        assertEquals(main.team.premier.name, group.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bob: standup in 5", group.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        main.bobSays("user", main.annId, "are you free?");
        main.await("direct notification", () -> "bob".equals(
                notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        Notification direct = notifications.getNotification(1);
        assertEquals("are you free?", direct.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, direct.number);
        assertEquals(1, notifications.size());

        // Tapping it: the system hands the link to the single-task main screen and brings it back.
        direct.contentIntent.send();
        Intent link = shadowOf(main.ui.app).getNextStartedActivity();
        assertEquals(SlimActivity.class.getName(),
                link.resolveActivity(main.activity.getPackageManager()).getClassName());
        main.controller.restart();
        main.controller.newIntent(link);
        main.controller.resume();
        main.await("conversation with Bob", () -> main.activity.getTitle().toString().contains("bob"));
        screen.row(UiTestHost.find(main.activity, R.id.message_list_rv), "are you free?");
        main.await("notification cleared", () -> notifications.size() == 0);
        assertTrue(main.activity.isResumed());
    }
}
