package com.valnonix.slim.im.ui.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.common.io.Files;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.ui.MainScreenSupport;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What a user does inside a conversation on the main screen: open it from a link, find a row,
 * type and send, long-press a message and pick from its sheet, look for a text on screen.
 */
final class ConversationSteps {
    final MainScreenSupport main;

    ConversationSteps(MainScreenSupport main) {
        this.main = main;
    }

    /** Opens the link's conversation; it is ready once the toolbar shows its name. */
    RecyclerView open(Intent link, String name) throws InterruptedException {
        main.deliver(link);
        main.await("conversation " + name, () -> main.activity.getTitle().toString().contains(name));
        return UiTestHost.find(main.activity, R.id.message_list_rv);
    }

    /** The row showing the text (message text, file name), once it is laid out. */
    View row(RecyclerView list, String text) throws InterruptedException {
        View[] found = new View[1];
        main.await("row '" + text + "'", () -> (found[0] = findRow(list, text)) != null);
        return found[0];
    }

    static View findRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Ann's file in the premier group, uploaded and sent through her core (before the screen opens). */
    void annSendsFile(String name, String mimeType, byte[] data) throws Exception {
        Conversation conversation = main.team.session.conversationManager()
                .getConversation(main.team.premier.id, main.team.premier.getTargetType()).toBlocking().single();
        File file = new File(main.ui.app.getCacheDir(), name);
        Files.write(data, file);
        ParcelFile parcel = new ParcelFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        parcel.name = name;
        parcel.size = data.length;
        parcel.contentType = mimeType;
        conversation.uploadFile(parcel, null).toBlocking().single();
        BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
        conversation.registerSendMessageListener(sent::add);
        conversation.sendFileMessage(parcel);
        assertEquals(Message.SendStatus.SendOut, sent.poll(ImTestSupport.TIMEOUT, TimeUnit.SECONDS).sendStatus);
    }

    /** Types into the composer and taps send. */
    void send(String text) {
        EditText composer = UiTestHost.find(main.activity, R.id.message_text_et);
        composer.setText(text);
        main.ui.idle();
        UiTestHost.find(main.activity, R.id.message_send_btn).performClick();
        main.ui.idle();
    }

    /** Long-presses the row; returns the message sheet it opens. */
    BottomSheet sheet(View row) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        row.performLongClick();
        main.await("message sheet", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof BottomSheet && ShadowDialog.getLatestDialog().isShowing());
        return (BottomSheet) ShadowDialog.getLatestDialog();
    }

    /** The sheet's item labels, in order. */
    static List<String> labels(BottomSheet sheet) {
        List<String> labels = new ArrayList<>();
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof MenuItem) {
                labels.add(((MenuItem) grid.getAdapter().getItem(i)).getTitle().toString());
            }
        }
        return labels;
    }

    /** Taps the sheet item with this label. */
    void choose(BottomSheet sheet, int label) {
        String title = main.activity.getString(label);
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                main.ui.idle();
                return;
            }
        }
        fail("no '" + title + "' in " + labels(sheet));
    }

    /** Whether a shown text view on the main screen has this text (a snackbar, a placeholder). */
    boolean shows(String text) {
        return shows(main.activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        // Ends with: file names and titles may start with a flag image.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().endsWith(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
