package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.im.ui.fragments.FolderConversationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Ann's inbox on the main screen: its threads in SlimBox and, from the navigation drawer, in the folder's own list;
 * a mail GreenMail delivers while the app is in the background shows up in SlimBox and raises a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MailFolderJobTest {
    private MailJobs jobs;

    @Before
    public void setUp() {
        jobs = new MailJobs();
    }

    @After
    public void tearDown() {
        jobs.close();
    }

    @Test
    public void folderConversationsAndADeliveredMailWithItsNotification() throws Exception {
        jobs.signInWithTeam(true);
        jobs.deliver(MailJobs.BOB, "Quarterly plan", "Numbers are up", null);
        ActivityController<SlimActivity> controller = jobs.openMain();
        SlimActivity main = controller.get();
        ViewGroup slimBox = (ViewGroup) main.findViewById(R.id.slim_box_message_list);
        jobs.row(slimBox, "Quarterly plan");

        ViewGroup drawer = MailJobs.drawer(main);
        jobs.tap(drawer, jobs.row(drawer, "INBOX"));
        FolderConversationFragment[] folder = new FolderConversationFragment[1];
        jobs.await("folder screen", () -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FolderConversationFragment) {
                    folder[0] = (FolderConversationFragment) fragment;
                }
            }
            return folder[0] != null && folder[0].getView() != null;
        });
        assertEquals("INBOX", main.getTitle().toString());
        jobs.row((ViewGroup) folder[0].getView().findViewById(R.id.slim_box_message_list), "Quarterly plan");

        // To the background: the drawer asks the service to watch for messages.
        controller.pause();
        jobs.ui.idle();
        jobs.deliver(MailJobs.BOB, "Lunch?", "Noon at the usual place.", null);
        jobs.syncInbox();
        jobs.row(slimBox, "Lunch?");
        Notification notification = jobs.notification();
        assertEquals("[邮件] Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.contentIntent);
    }
}
