/*
 * Runs a photo upload in the premier group from start to finish under Robolectric. Setup registers
 * one app that answers the image pick intent and writes a 64 by 64 PNG into the cache directory.
 * The test then answers the storage permission request by hand and clicks the single gallery tile.
 * It returns the photo as the pick result, sends it from the editor dialog, and waits on the
 * progress bar and the message list. Last, it reads Bob's events until a file message arrives and
 * compares the name and size with the file on disk.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Ann taps upload in the premier group, lets the app use the storage when it asks, picks a
 * photo through the image picker sheet's gallery tile, sends it from the file editor, watches the
 * upload progress, and the file message shows in her list and reaches Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSendJobTest {
    private MainScreenSupport screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void sendPhotoFromPickerSheet() throws Exception {
        screen = MainScreenSupport.signIn();
        // The phone has a gallery app.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.example";
        gallery.activityInfo.name = "gallery.example.Pick";
        // With this ResolveInfo the package manager reports exactly one app for ACTION_PICK on
        // external images, and the picker sheet builds its tile from it.
        shadowOf(screen.ui.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        // Real bytes on disk, so photo.length() can be compared with the progress bar and with the
        // size Bob receives.
        File photo = new File(screen.ui.app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        screen.open();
        // Delivers the conversation intent to the activity that is already open.
        screen.deliver(AccountUtils.createConversationIntent(screen.team.premier));
        RecyclerView messages = UiTestHost.find(screen.activity, R.id.message_list_rv);
        screen.await("history", () -> messages.getAdapter().getItemCount() > 0);

        // The upload button first asks for write-storage permission; Robolectric records the
        // request but does not answer it.
        UiTestHost.find(screen.activity, R.id.message_upload_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Granting in the shadow app and then calling onRequestPermissionsResult with the recorded
        // request code stands in for the system's reply, so the activity moves on to the picker
        // sheet.
        shadowOf(screen.ui.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.await("picker sheet", () -> screen.activity.findViewById(R.id.grid) != null);
        assertEquals(screen.activity.getString(R.string.sub_title_choose_image),
                ((TextView) UiTestHost.find(screen.activity, R.id.title)).getText().toString());
        GridView tiles = UiTestHost.find(screen.activity, R.id.grid);
        // The grid fills after the sheet shows, so the test waits for the one tile that comes from
        // the ResolveInfo registered above.
        screen.await("gallery tile", () -> tiles.getChildCount() == 1);
        // performItemClick returns true only when an item click listener handled the click.
        assertTrue(tiles.performItemClick(tiles.getChildAt(0), 0, 0));
        // Runs the posted work so the pick activity is started before the test reads it.
        screen.ui.idle();

        // The shadow hands back the intent started for a result, so receiveResult can answer it
        // with a file Uri for the photo.
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        screen.ui.idle();
        // The result opens the file editor dialog, which is expected to take its name from the
        // Uri.
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("photo.png", ((TextView) editor.findViewById(R.id.file_name_et)).getText().toString());
        editor.findViewById(R.id.send_btn).performClick();

        ProgressBar progress = UiTestHost.find(screen.activity, R.id.upload_progress_pb);
        // Max is expected to equal the file size in bytes, and progress to reach max once every
        // byte has been sent.
        screen.await("upload progress",
                () -> progress.getMax() == photo.length() && progress.getProgress() == progress.getMax());
        TextView uploading = UiTestHost.find(screen.activity, R.id.file_name_tv);
        assertEquals("photo.png", uploading.getText().toString());
        screen.await("file message",
                () -> MainScreenSupport.row(messages, R.id.message_file_name_tv, "photo.png") != null);

        JsonNode received;
        // Other create events can reach Bob first, so events are read one at a time until one
        // carries msg_type msg_file.
        do {
            received = screen.team.second.event("evt_create_msg").path("message");
        } while (!"msg_file".equals(received.path("msg_type").asText()));
        assertEquals("photo.png", received.path("content").path("filename").asText());
        assertEquals(photo.length(), received.path("content").path("filesize").asLong());
    }
}
