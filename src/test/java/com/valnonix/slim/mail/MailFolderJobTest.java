package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.FolderSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.SearchActivity;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.im.ui.fragments.FolderConversationFragment;
import com.valnonix.slim.im.views.search.BaseSearchResultsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * Ann's inbox on the main screen: its threads in SlimBox and, picked from the navigation drawer's "More folders",
 * in the folder's own list; a mail GreenMail delivers while the app is in the background shows up in SlimBox and
 * raises a notification.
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

        // The drawer's "More folders" searches the mailbox's folders; the one picked opens.
        ViewGroup drawer = MailJobs.drawer(main);
        jobs.tap(drawer, jobs.row(drawer, "More folders"));
        Intent searching = UiTestHost.launched(main);
        SearchActivity search = jobs.ui.open(searching);
        ViewGroup folders = UiTestHost.find(search, R.id.results_rv);
        jobs.await("search ready", () -> ((BaseSearchResultsView) folders.getParent()).getViewModel() != null);
        search.getSearchView().setQuery("IN", false);
        jobs.row(folders, "INBOX").performClick();
        jobs.await("search closed", search::isFinishing);
        shadowOf(main).receiveResult(searching, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        controller.newIntent(UiTestHost.launched(main));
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
        // Its one thread is shown: loading more brings no second copy of it.
        FolderSession folderSession = ImCore.Initializer.get().session().getCurrentTeamSession().folderSession();
        assertEquals(0, folderSession.loadMoreConversations().timeout(20, TimeUnit.SECONDS).toBlocking().single().size());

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
