/*
 * Covers Ann's own profile and then Bob's profile. The test opens her form from the settings,
 * which launches it with ACTION_EDIT. Other apps are played with Robolectric's receiveResult: the
 * picker's answer is a 64×64 PNG written into the cache. The cropper, opened from the next
 * launched intent, has its result code and intent passed back to the profile screen. Later, Bob's
 * message is sent with a raw request from his account, and his card opens the same profile
 * activity with ACTION_VIEW. Each asynchronous step is awaited through a toast or the view it
 * changes.
 */
package com.valnonix.slim.im.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.activities.SettingsActivity;
import com.valnonix.slim.im.ui.activities.UserProfileActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.widgets.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * From the settings Ann opens her profile form, picks a new picture, crops it and gets it
 * as her avatar; she renames herself (a one-letter nickname is refused) and leaves the form, which
 * saves it. Then she opens Bob's profile from his card in the group conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {
    private SignedInApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void editsOwnProfileAndViewsBobs() throws Exception {
        app = new SignedInApp();
        SettingsActivity settings = app.openSettings();
        UiTestHost.find(settings, R.id.user_profile_settings).performClick();
        Intent edit = UiTestHost.launched(settings);
        // The same profile activity serves both cases; the intent's action tells Ann's editable
        // form (ACTION_EDIT here) from another user's view (ACTION_VIEW below).
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        UserProfileActivity profile = app.ui.open(edit);
        EditText nickname = UiTestHost.find(profile, R.id.nickname_et);
        assertEquals("ann", nickname.getText().toString());
        assertTrue(SignedInApp.shows(profile, SignedInApp.EMAIL));

        // The picker (another app) returns a picture; the cropper saves its square.
        UiTestHost.find(profile, R.id.user_profile_camera).performClick();
        Intent pick = UiTestHost.launched(profile);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(profile.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Plays the picker returning the picture's file URI as the result data; the profile screen
        // reacts by launching the cropper.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropping = UiTestHost.launched(profile);
        CropImageActivity crop = app.ui.open(cropping);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The latest dialog right after the cropper opens is its own; Done is pressed only once
        // that dialog has closed.
        app.await("picture in the cropper", () -> !loading.isShowing());
        UiTestHost.find(crop, R.id.btn_done).performClick();
        // Finishing is the sign that the cropper has set its result, which is read just below.
        app.await("cropped picture", crop::isFinishing);
        // The square is kept in the app's own cache, out of other apps' reach.
        Uri square = shadowOf(crop).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(crop.getCacheDir(), new File(square.getPath()).getParentFile());
        // Hands the cropper's result back to the profile screen, as the system would when the
        // cropper closes.
        shadowOf(profile).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        String updated = profile.getString(R.string.avatar_update_successful);
        app.await("avatar updated toast", () -> updated.equals(ShadowToast.getTextOfLatestToast()));
        // A non-empty avatar on the current user shows the upload reached the session, not just
        // the toast.
        assertTrue(app.team.session.getCurrentUser().avatar.length() > 0);

        nickname.setText("a");
        // One letter sets the error at once, on the text change itself, before anything is saved.
        assertEquals(profile.getString(R.string.user_profile_edit_fields_limitations), nickname.getError());
        nickname.setText("annie");
        profile.onBackPressed();
        String saved = profile.getString(R.string.user_profile_save_done);
        app.await("profile saved toast", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // The nickname must also reach the main screen's navigation header, besides the saved
        // session user checked next.
        app.await("new nickname in the navigation header", () -> SignedInApp.shows(app.main.get(), "annie"));
        assertEquals("annie", app.team.session.getCurrentUser().name);

        // Bob's card from his message, then his profile.
        app.team.second.request(25, app.team.session.getProfile().id, "send_message", "client_msg_id", 7,
                "result", "ok", "message", ImmutableMap.of("msg_type", "msg_text", "target", app.team.premier.id,
                        "target_type", "group", "content", "hello from bob"));
        // Delivers the conversation intent to the running main activity, which switches to the
        // group.
        app.main.newIntent(AccountUtils.createConversationIntent(app.team.premier));
        RecyclerView list = UiTestHost.find(app.main.get(), R.id.message_list_rv);
        // A one-element array lets the await lambda keep the view it found, since a lambda cannot
        // assign a local variable.
        View[] text = new View[1];
        app.await("Bob's message", () -> (text[0] = SignedInApp.find(list, "hello from bob")) != null);
        // rowOf climbs from the matched text view to its row, where the avatar view lives.
        SignedInApp.rowOf(list, text[0]).findViewById(R.id.message_user_avatar_iv).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.card_profile_detail_btn).performClick();
        Intent view = UiTestHost.launched(app.main.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        UserProfileActivity bobs = app.ui.open(view);
        assertTrue(SignedInApp.shows(bobs, "bob@example.org"));
        assertTrue(SignedInApp.shows(bobs, "bob"));
    }
}
