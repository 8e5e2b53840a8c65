/*
 * Opens the file screen through FileScreens and waits until the header's review button is both
 * present and shown in the comment list. Tapping it launches ImageViewerActivity, which is opened
 * and waited on until its download progress bar is GONE and the file name shows. The viewer's
 * toolbar menu is then used to star the picture and to forward it through search. The forward is
 * checked on both the screen's snackbar and the second account's received message.
 */
package com.valnonix.slim.im.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.activities.FileDetailActivity;
import com.valnonix.slim.im.ui.activities.ImageViewerActivity;
import com.valnonix.slim.im.ui.settings.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On her picture's file screen Ann taps the review button once the thumbnail is in, and
 * the picture opens full screen under its name; there she stars it and forwards it to Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerJobTest {
    private SignedInApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void viewsStarsAndForwardsPicture() throws Exception {
        app = new SignedInApp();
        FileDetailActivity detail = FileScreens.openFileDetail(app);
        RecyclerView comments = UiTestHost.find(detail, R.id.comment_list_rv);
        View[] review = new View[1];
        // Both conditions are needed: the button can exist in the header row before it becomes
        // visible, and tapping it early would not open the viewer.
        app.await("review button", () -> (review[0] = comments.findViewById(R.id.file_action_review_btn)) != null
                && review[0].isShown());
        review[0].performClick();
        // The click starts the viewer from the file screen, and that launched intent is opened
        // here.
        ImageViewerActivity viewer = app.ui.open(UiTestHost.launched(detail));
        View progress = UiTestHost.find(viewer, R.id.image_file_download_pb);
        // The progress bar goes GONE once the full picture has loaded, and only then is the name
        // checked.
        app.await("the picture", () -> progress.getVisibility() == View.GONE);
        app.await("the picture's name", () -> SignedInApp.shows(viewer, FileScreens.NAME));

        Menu menu = viewer.getToolbar().getMenu();
        MenuItem star = menu.findItem(R.id.menu_star_unstar);
        assertEquals(viewer.getString(R.string.title_file_star), star.getTitle());
        assertTrue(menu.performIdentifierAction(R.id.menu_star_unstar, 0));
        // The title flips from star to unstar after the star request completes, so the await polls
        // the same menu item.
        app.await("unstar title", () -> viewer.getString(R.string.title_file_unstar).contentEquals(star.getTitle()));

        assertTrue(menu.performIdentifierAction(R.id.menu_share, 0));
        app.pickInSearch(viewer, "bo", "@bob");
        app.await("forward snackbar", () -> SignedInApp.shows(viewer, viewer.getString(R.string.message_forward_success)));
        // A forward to a person arrives with target_type user, and its content names the forwarded
        // file.
        JsonNode forwarded = app.bobGets(m -> m.path("target_type").asText().equals("user"));
        assertEquals(FileScreens.NAME, forwarded.path("content").path("filename").asText());
    }
}
