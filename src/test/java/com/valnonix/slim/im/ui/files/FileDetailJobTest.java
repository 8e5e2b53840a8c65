/*
 * Uses FileScreens to open the file screen for a picture shared in the premier group, then works
 * its toolbar menu and comment box. Each action is followed by an await on what the screen shows
 * and, where a message goes out, by a check on the second account's side. The comment, the
 * star-to-unstar title flip, the forward through search and the download are done in that order on
 * one screen. The download's URI is fetched and compared byte for byte with the uploaded PNG.
 */
package com.valnonix.slim.im.ui.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.ByteStreams;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.activities.FileDetailActivity;
import com.valnonix.slim.im.ui.settings.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/**
 * Ann taps her shared picture in the group and gets its file screen; she comments on it
 * (Bob gets the comment), stars it, forwards it to Bob picked in search, and downloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDetailJobTest {
    /**
     * Created in the test and closed in tearDown, so the signed-in session is shut after each run.
     */
    private SignedInApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void commentsStarsForwardsAndDownloads() throws Exception {
        app = new SignedInApp();
        FileDetailActivity detail = FileScreens.openFileDetail(app);
        RecyclerView comments = UiTestHost.find(detail, R.id.comment_list_rv);
        // The header row shows the file name once the screen has loaded the file; the later steps
        // rely on that load.
        app.await("the file's header", () -> SignedInApp.find(comments, FileScreens.NAME) != null);

        EditText text = UiTestHost.find(detail, R.id.message_text_et);
        text.setText("nice colours");
        UiTestHost.find(detail, R.id.message_send_btn).performClick();
        app.await("the comment's row", () -> SignedInApp.find(comments, "nice colours") != null);
        // The comment is checked on the receiving side too, picked out of what the second account
        // gets by its msg_type.
        JsonNode comment = app.bobGets(m -> m.path("msg_type").asText().equals("msg_comment"));
        assertEquals("nice colours", comment.path("content").asText());

        Menu menu = detail.getToolbar().getMenu();
        MenuItem star = menu.findItem(R.id.menu_star_unstar);
        // The item starts with the star title; the await below polls until the title flips to
        // unstar after the star request completes.
        assertEquals(detail.getString(R.string.title_file_star), star.getTitle());
        assertTrue(menu.performIdentifierAction(R.id.menu_star_unstar, 0));
        app.await("unstar title", () -> detail.getString(R.string.title_file_unstar).contentEquals(star.getTitle()));

        assertTrue(menu.performIdentifierAction(R.id.menu_share, 0));
        app.pickInSearch(detail, "bo", "@bob");
        app.await("forward snackbar", () -> SignedInApp.shows(detail, detail.getString(R.string.message_forward_success)));
        // A forward to a person arrives with target_type user, and its content carries the
        // forwarded file's name.
        JsonNode forwarded = app.bobGets(m -> m.path("target_type").asText().equals("user"));
        assertEquals(FileScreens.NAME, forwarded.path("content").path("filename").asText());

        assertTrue(menu.performIdentifierAction(R.id.menu_download, 0));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
        // Robolectric's DownloadManager records requests instead of downloading, so the count
        // shows exactly one request was enqueued.
        app.await("download request", () -> downloads.getRequestCount() == 1);
        assertEquals("begin to download...", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(FileScreens.NAME, shadowOf(request).getTitle());
        // The request's URI is fetched from the test server, and its bytes must equal the PNG
        // FileScreens generated and uploaded.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            assertArrayEquals(FileScreens.image, ByteStreams.toByteArray(in));
        }
    }
}
