/*
 * Builds a two-user team, uploads a temp text file through the conversation of the team's premier
 * group, sends it as a file message, then fetches the download URL for that sent message and reads
 * the bytes back for comparison. One ParcelFile is used for both the upload and the send, so its
 * name, size and content type must be set before either call.
 */
package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.ImTestSupport.TIMEOUT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.ParcelFileDescriptor;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A file is uploaded with the token of the team-file channel, sent as a file message, and fetched
 * back from the download URL the server gives for that message.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobTest {

    @Test
    public void uploadsAFileAndFetchesItBack() throws Exception {
        ImTestSupport.TeamOfTwo team = ImTestSupport.teamOfTwo();
        Conversation conversation = team.session.conversationManager()
                .getConversation(team.premier.id, team.premier.getTargetType()).toBlocking().single();
        byte[] data = "minutes of the meeting\n".getBytes(StandardCharsets.UTF_8);
        // The content is written before the descriptor is opened read-only, so the parcel reads
        // the full data.
        File file = File.createTempFile("notes", ".txt");
        Files.write(data, file);
        ParcelFile parcel = new ParcelFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        parcel.name = "notes.txt";
        // size is the byte length of the UTF-8 encoding, not the char count; here they match only
        // because the text is ASCII.
        parcel.size = data.length;
        parcel.contentType = "text/plain";

        // toBlocking().single() waits for the upload and fails the test if it errors or does not
        // emit exactly one value.
        conversation.uploadFile(parcel, null).toBlocking().single();
        BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
        // The listener is registered before sending, so the send-status callback cannot be missed.
        conversation.registerSendMessageListener(sent::add);
        conversation.sendFileMessage(parcel);
        // poll gives null after TIMEOUT seconds, so a message that never reports back fails on the
        // status check below instead of hanging.
        FileMessage message = (FileMessage) sent.poll(TIMEOUT, TimeUnit.SECONDS);
        assertEquals(Message.SendStatus.SendOut, message.sendStatus);

        // The token resolved for the sent message is used as a full URL; reading it to the end
        // must give exactly the uploaded bytes.
        String url = team.session.fileManager().downloader().message(message).getToken().toBlocking().single();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(data, ByteStreams.toByteArray(in));
        }
    }
}
