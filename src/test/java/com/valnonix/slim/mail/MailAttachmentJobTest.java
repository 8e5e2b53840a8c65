/*
 * MailJobs starts GreenMail, signs Ann in with her team and mailbox, and delivers one mail with an
 * attachment. The test waits for that mail on the main screen and reaches the attachment list
 * through the drawer. It then downloads the file and registers a text viewer with Robolectric's
 * package manager. Finally it checks that the view intent points at a local file holding the
 * attachment's bytes.
 */
package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.activities.SlimActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The mailbox's attachments, from the navigation drawer's "All attachments": listed with their mail and size,
 * downloaded, then opened in a viewer the phone has for the type.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAttachmentJobTest {
    /**
     * A new instance per test, with its own GreenMail ports and session.
     */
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
    public void browsesDownloadsAndOpensAnAttachment() throws Exception {
        // true adds the mailbox; without it there would be no mail or attachments to list.
        jobs.signInWithTeam(true);
        // Giving a file name makes a multipart mail whose second part is the 6-byte "q3: 42" file,
        // sent as base64.
        jobs.deliver(MailJobs.BOB, "Quarterly plan", "Numbers are up", "plan.txt");
        SlimActivity main = jobs.openMain().get();
        // Waiting for the thread in SlimBox ensures the mail has reached the app before the
        // attachment list opens.
        jobs.row((ViewGroup) main.findViewById(R.id.slim_box_message_list), "Quarterly plan");
        ViewGroup drawer = MailJobs.drawer(main);
        // MailJobs.tap sends a touch down and up to a RecyclerView and uses performItemClick for a
        // ListView.
        jobs.tap(drawer, jobs.row(drawer, "All attachments"));

        // launched(main) returns the intent the drawer tap started, and ui.open builds that
        // activity.
        Activity files = jobs.ui.open(UiTestHost.launched(main));
        assertEquals("All attachments", files.getTitle().toString());
        ViewGroup list = (ViewGroup) files.findViewById(R.id.list_rv);
        View row = jobs.row(list, "plan.txt");
        assertEquals("Quarterly plan", ((TextView) row.findViewById(R.id.attachment_mail_subject)).getText().toString());
        assertEquals("Bob", ((TextView) row.findViewById(R.id.attachment_mail_sender)).getText().toString());
        // Six bytes, the size of the file itself, not of its base64 part, which encodes those 6
        // bytes as 8 characters.
        assertEquals(Formatter.formatFileSize(files, 6),
                ((TextView) row.findViewById(R.id.attachment_size)).getText().toString());
        row.findViewById(R.id.download_btn).performClick();
        // The row is looked up again on each poll because the list may rebind it; the download
        // counts as done once both the button and the progress indicator are hidden.
        jobs.await("download finished", () -> {
            View now = MailJobs.findRow(list, "plan.txt");
            return now != null && !now.findViewById(R.id.download_btn).isShown()
                    && !now.findViewById(R.id.attachment_progress).isShown();
        });

        // A made-up activity whose filter (VIEW, DEFAULT, text/plain) gives the row click
        // something to resolve the attachment's type to.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextViewer");
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        ShadowPackageManager packages = shadowOf(jobs.ui.app.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        packages.addIntentFilterForActivity(viewer, text);
        MailJobs.findRow(list, "plan.txt").performClick();
        // peek leaves the intent in place; getNextStartedActivity then takes it.
        jobs.await("viewer started", () -> shadowOf(files).peekNextStartedActivity() != null);
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The file is read through the intent's path, so the bytes prove the download decoded the
        // base64 back to "q3: 42".
        File opened = new File(view.getData().getPath());
        assertEquals("plan.txt", opened.getName());
        assertEquals("q3: 42", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));
    }
}
