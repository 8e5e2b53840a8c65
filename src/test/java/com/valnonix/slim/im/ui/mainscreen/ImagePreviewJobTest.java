/*
 * Checks that tapping an image message's thumbnail opens a PhotoPreviewDialog with the full
 * picture. A 48 by 32 red PNG is sent as Ann's file before the main screen opens. The test then
 * opens the premier group, clicks the thumbnail inside the row's image tile and waits for the
 * dialog. It keeps drawing the dialog's drawable into an offscreen canvas until the progress bar
 * is gone, and the intrinsic 48 by 32 size shows the whole picture is loaded. Cancelling must end
 * with the dialog no longer showing.
 */
package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.MainScreenSupport;
import com.valnonix.slim.im.ui.dialogs.PhotoPreviewDialog;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

/**
 * Tapping the thumbnail of an image message opens the full-screen preview, which loads the
 * picture through the message's download token; cancelling it shrinks it away.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewJobTest {
    /**
     * Owns the signed-in session and activity, and is the one closed in tearDown.
     */
    private MainScreenSupport main;
    /**
     * Conversation steps built on main.
     */
    private ConversationSteps screen;

    @After
    public void tearDown() {
        main.close();
    }

    @Test
    public void thumbnailOpensPreview() throws Exception {
        main = MainScreenSupport.signIn();
        screen = new ConversationSteps(main);
        // These dimensions are the intrinsic size the preview's drawable must report at the end.
        Bitmap picture = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Sent before the screen opens, so the file is already part of the history the
        // conversation loads.
        screen.annSendsFile("whiteboard.png", "image/png", png.toByteArray());
        main.open();
        RecyclerView list = screen.open(AccountUtils.createConversationIntent(main.team.premier),
                main.team.premier.name);

        View tile = screen.row(list, "whiteboard.png").findViewById(R.id.image_tile);
        // isShown is true only when the tile and all of its ancestors are visible.
        assertTrue("image tile shown", tile.isShown());
        tile.findViewById(R.id.message_file_thumbnail_iv).performClick();
        main.await("preview", () -> ShadowDialog.getLatestDialog() instanceof PhotoPreviewDialog
                && ShadowDialog.getLatestDialog().isShowing());
        PhotoPreviewDialog preview = (PhotoPreviewDialog) ShadowDialog.getLatestDialog();
        ProgressBar progress = preview.findViewById(R.id.progress);
        // Ion loads a picture once its drawable is drawn, as the screen does every frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Each poll draws one frame and then checks whether the progress bar has gone.
        main.await("full picture", () -> {
            preview.getPhotoView().getDrawable().draw(frame);
            return progress.getVisibility() == View.GONE;
        });
        // The whole picture, not the thumbnail the server has no size for.
        assertEquals(48, preview.getPhotoView().getDrawable().getIntrinsicWidth());
        assertEquals(32, preview.getPhotoView().getDrawable().getIntrinsicHeight());

        // The wait allows for the closing animation to finish before isShowing turns false.
        preview.cancel();
        main.await("preview closed", () -> !preview.isShowing());
    }
}
