/*
 * Starts an embedded Apache FtpServer on the loopback address with one write-enabled user whose
 * home is a temporary folder. The app's ftp_server preference points at it before the app signs
 * in. The test writes one log file under the app's folder in external storage, long-presses the
 * navigation header and waits for the result toast. It then expects one zip in the upload folder
 * holding that file, and no local copy of the zip. tearDown stops both the app and the server.
 */
package com.valnonix.slim.im.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.ImTestSupport;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A long press on the navigation header zips the app's log folder and uploads it to the
 * FTP server of the "ftp_server" setting, here one on this machine with the app's account and
 * the upload folder the app names.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest {
    private SignedInApp app;
    private FtpServer ftp;

    @After
    public void tearDown() {
        app.close();
        ftp.stop();
    }

    @Test
    public void longPressOnHeaderUploadsLogs() throws Exception {
        File root = Files.createTempDir();
        // The folder chain is created up front because the upload is stored there; mkdirs returns
        // false if it could not be created.
        File uploads = new File(root, "home/slimftp/slimlogs/android");
        assertTrue(uploads.mkdirs());
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the real port is read back from the listener
        // after start().
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("YOUR_FTP_USER");
        user.setPassword("YOUR_FTP_PASSWORD");
        user.setHomeDirectory(root.getAbsolutePath());
        // Write permission is the user's only authority; without it the server refuses the upload.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        ImTestSupport.app().preferences().setFtpServer("ftp://127.0.0.1:" + factory.getListener("default").getPort());

        app = new SignedInApp();
        Activity main = app.main.get();
        // The log sits at <external storage>/<package>/logs/NPL/log.txt, and zip entries are
        // relative to the logs folder, so the entry checked below is NPL/log.txt.
        File log = new File(Environment.getExternalStorageDirectory(), main.getPackageName() + "/logs/NPL/log.txt");
        Files.write("session opened\n".getBytes(StandardCharsets.UTF_8), log);
        // The conversation sections show once the team session is up.
        app.await("sections", () -> SignedInApp.shows(main, main.getString(R.string.section_header_starred)));

        assertTrue(UiTestHost.find(main, R.id.user_profile_section).performLongClick());
        // Waits for any toast first, then checks its exact text, so a wrong result fails with the
        // text shown.
        app.await("upload result", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("upload result : true", ShadowToast.getTextOfLatestToast());
        File[] zips = uploads.listFiles();
        assertEquals(1, zips.length);
        // The name must be log_<current user id>_<digits>.zip, for example log_42_1700.zip for
        // user 42.
        assertTrue(zips[0].getName(), zips[0].getName().matches("log_" + app.team.session.getCurrentUser().id + "_\\d+\\.zip"));
        try (ZipFile zip = new ZipFile(zips[0])) {
            ZipEntry entry = zip.getEntry("NPL/log.txt");
            assertEquals("session opened\n", new String(ByteStreams.toByteArray(zip.getInputStream(entry)), StandardCharsets.UTF_8));
        }
        // The zip is built under the external storage root, and it must not be left there after
        // the upload.
        assertFalse("local zip kept", new File(Environment.getExternalStorageDirectory(), zips[0].getName()).exists());
    }
}
