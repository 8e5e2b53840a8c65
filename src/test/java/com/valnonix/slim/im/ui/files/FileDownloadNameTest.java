/*
 * Shares a file whose name carries parent-directory steps, opens its file screen and taps
 * download. It waits for the error toast and checks its exact text and that DownloadManager
 * received no request.
 */
package com.valnonix.slim.im.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.Menu;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.activities.FileDetailActivity;
import com.valnonix.slim.im.ui.settings.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The download keeps to the Downloads folder: a shared file whose name climbs out of it is not
 * downloaded, and the file screen says why.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadNameTest {
    private SignedInApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void nameLeavingDownloadsIsRefused() throws Exception {
        app = new SignedInApp();
        // Two parent-directory steps mean a save under this name would resolve outside Downloads.
        FileDetailActivity detail = FileScreens.openFileDetail(app, "../../photo.png");
        Menu menu = detail.getToolbar().getMenu();
        assertTrue(menu.performIdentifierAction(R.id.menu_download, 0));
        // The refusal surfaces only as a toast, so the test waits for any toast before comparing
        // its text.
        app.await("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: java.lang.IllegalArgumentException: Invalid file name: ../../photo.png",
                ShadowToast.getTextOfLatestToast());
        // Zero requests shows the name is rejected before anything is handed to DownloadManager.
        assertEquals(0, shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
