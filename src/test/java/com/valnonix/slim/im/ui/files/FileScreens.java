/*
 * Builds a shared picture and opens its file screen for the file tests. openFileDetail fetches the
 * premier group's conversation and generates a small PNG, which it writes to a temp file and
 * uploads. It then sends the file message and waits for the SendOut status. Next it opens that
 * group on the main screen, waits for the row showing the file name and taps it. The resulting
 * launch is opened as the returned FileDetailActivity. The PNG bytes are kept in the static image
 * field so tests can compare what they download.
 */
package com.valnonix.slim.im.ui.files;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.io.Files;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.ui.activities.FileDetailActivity;
import com.valnonix.slim.im.ui.settings.SignedInApp;
import com.valnonix.slim.im.utils.AccountUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Ann's picture in her team's premier group, shared as the composer shares a file, and the file
 * screen that a tap on its row opens.
 */
final class FileScreens {
    static final String NAME = "photo.png";

    /**
     * Set by each openFileDetail call and read by the tests to compare downloaded bytes, so it
     * holds the latest picture only.
     */
    static byte[] image;

    private FileScreens() {
    }

    static FileDetailActivity openFileDetail(SignedInApp app) throws Exception {
        return openFileDetail(app, NAME);
    }

    static FileDetailActivity openFileDetail(SignedInApp app, String fileName) throws Exception {
        Conversation conversation = app.team.session.conversationManager()
                .getConversation(app.team.premier.id, app.team.premier.getTargetType()).toBlocking().single();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 32x32 bitmap compressed to PNG gives real image bytes that image handling can
        // decode.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        image = png.toByteArray();
        File file = File.createTempFile("photo", ".png");
        Files.write(image, file);
        ParcelFile parcel = new ParcelFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        // The parcel's name, not the temp file's name, is what the message carries, so a caller
        // can share any name, including one meant to be refused.
        parcel.name = fileName;
        parcel.size = image.length;
        parcel.contentType = "image/png";
        conversation.uploadFile(parcel, null).toBlocking().single();
        BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
        // The listener is registered before sending so the status report cannot be missed; poll
        // returns null after TIMEOUT seconds, making the next line throw rather than hang.
        conversation.registerSendMessageListener(sent::add);
        conversation.sendFileMessage(parcel);
        assertEquals(Message.SendStatus.SendOut, sent.poll(ImTestSupport.TIMEOUT, TimeUnit.SECONDS).sendStatus);

        app.main.newIntent(AccountUtils.createConversationIntent(app.team.premier));
        RecyclerView list = UiTestHost.find(app.main.get(), R.id.message_list_rv);
        View[] name = new View[1];
        // The one-element array carries the found view out of the lambda, which can only capture
        // effectively final locals.
        app.await("the picture's row", () -> (name[0] = SignedInApp.find(list, fileName)) != null);
        SignedInApp.rowOf(list, name[0]).performClick();
        // The tap on the row starts the file screen from the main screen, and that launched intent
        // is opened and returned.
        return app.ui.open(UiTestHost.launched(app.main.get()));
    }
}
