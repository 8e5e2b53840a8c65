package com.valnonix.slim.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.SettingsActivity;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.mail.core.Folder;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * The mailbox jobs' common part: GreenMail on free ports holding Ann's mailbox (the "local" provider pointed at
 * it by its port settings), the phone's side (UiTestHost, whose ImSessionService starts the mail core), Ann signed
 * in on the messaging server with her team, and bounded waits that keep the main looper running.
 */
final class MailJobs {
    /** Ann's messaging account and her mailbox have one address, as the setup screens started from Settings want. */
    static final String ADDRESS = "ann@example.org";
    static final String PASSWORD = "mail-secret";
    static final String BOB = "Bob <bob@mail.example>";
    static final int TIMEOUT_MS = 20000;

    final GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
    final GreenMailUser user;
    final UiTestHost ui;

    MailJobs() {
        greenMail.start();
        user = greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        System.setProperty("slim.mail.imap.port", String.valueOf(greenMail.getImap().getPort()));
        System.setProperty("slim.mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        ui = new UiTestHost();
        ImTestSupport.pointAtServer();
    }

    /** Ann's account and team on the messaging server; the session opened with the team (and mailbox, if added). */
    TeamSession signInWithTeam(boolean withMailbox) throws Exception {
        ImTestSupport.signUp(ADDRESS, "secret1");
        assertEquals(SessionManager.SessionStatus.Failed, ImTestSupport.openSession());
        TeamProfile team = new TeamProfile();
        team.name = "Ann's team";
        team.description = "";
        team.url = "anns";
        ImCore.Initializer.get().session().createTeam(team).toBlocking().single();
        if (withMailbox) {
            addMailbox();
        }
        assertEquals(SessionManager.SessionStatus.Opened, ImTestSupport.openSession());
        ImTestSupport.app().preferences().setAccountLoginResult(0);
        return ImCore.Initializer.get().session().getCurrentTeamSession();
    }

    /** What the mailbox setup screens leave behind, done through the core: the engine's mailbox, the device's. */
    private void addMailbox() throws InterruptedException {
        MailboxManager manager = MailboxManager.getInstance();
        Mailbox mailbox = new Mailbox();
        mailbox.setMailbox(ADDRESS);
        manager.addMailbox(mailbox);
        mailbox = manager.getMailboxByName(ADDRESS);
        mailbox.setPassword(PASSWORD);
        mailbox.setReceiveServer("127.0.0.1");
        mailbox.setReceivePort(greenMail.getImap().getPort());
        mailbox.setReceiveConnectionType(Mailbox.ConnectionType.Clear);
        mailbox.setSendServer("127.0.0.1");
        mailbox.setSendPort(greenMail.getSmtp().getPort());
        mailbox.setSendConnectionType(Mailbox.ConnectionType.Clear);
        manager.updateMailbox(mailbox);
        Mailbox[] added = new Mailbox[1];
        new DeviceAdminViewModel(ImCore.Initializer.get().session()).addMailbox(mailbox, "localhost")
                .subscribe(m -> added[0] = m);
        await("mailbox added", () -> added[0] != null);
        ImTestSupport.app().preferences().setMailServiceUpTime(System.currentTimeMillis() - 60000);
    }

    /** A mail in Ann's inbox, with a text attachment ("q3: 42", 6 bytes) when a file name is given. */
    void deliver(String from, String subject, String text, String fileName) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(from);
        message.setRecipients(MimeMessage.RecipientType.TO, ADDRESS);
        message.setSubject(subject);
        if (fileName == null) {
            message.setText(text);
        } else {
            Multipart multipart = GreenMailUtil.createMultipartWithAttachment(text,
                    "q3: 42".getBytes(StandardCharsets.UTF_8), "text/plain", fileName, "");
            // Sent as mail programs send files: base64, which makes the part bigger than the file.
            multipart.getBodyPart(1).setHeader("Content-Transfer-Encoding", "base64");
            message.setContent(multipart);
        }
        message.saveChanges();
        user.deliver(message);
    }

    /** From Settings' "add mailbox", the provider list's entry of this label tapped: the screen it opens. */
    Activity addMailbox(TeamSession team, String provider) throws Exception {
        SettingsActivity.launchSettings(ui.host, team.getCurrentUser());
        Activity settings = ui.open(ui.launched());
        UiTestHost.find(settings, R.id.app_settings_add_mailbox).performClick();
        Activity providers = ui.open(UiTestHost.launched(settings));
        ViewGroup list = UiTestHost.find(providers, R.id.mail_provider_lv);
        tap(list, row(list, provider));
        return ui.open(UiTestHost.launched(providers));
    }

    /** The inbox synced now, rather than at the engine's next 2-minute poll. */
    void syncInbox() {
        Mailbox mailbox = MailboxManager.getInstance().getMailboxByName(ADDRESS);
        mailbox.getFolder(mailbox.queryFolderId(Folder.DefaultInbox)).sync();
    }

    /** The app's notification, once it is posted. */
    Notification notification() throws InterruptedException {
        NotificationManager manager = (NotificationManager) ui.app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** Runs the main looper (and the service starts it makes) until done, for up to TIMEOUT_MS. */
    void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        ui.idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ui.idle();
        }
    }

    /** The main screen, kept by its controller so a test can send it to the background or hand it links. */
    ActivityController<SlimActivity> openMain() {
        ActivityController<SlimActivity> main = Robolectric.buildActivity(SlimActivity.class,
                new Intent(ui.app, SlimActivity.class)).setup();
        ui.idle();
        return main;
    }

    /** The navigation drawer's list (inside its sticky-header wrapper). */
    static ViewGroup drawer(Activity main) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.conversation_list_rv)).getChildAt(0);
    }

    /** The row of the list (a RecyclerView or a ListView) that shows the text, once it is there. */
    View row(ViewGroup list, String text) throws InterruptedException {
        await("row '" + text + "'", () -> findRow(list, text) != null);
        return findRow(list, text);
    }

    static View findRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger tap on a RecyclerView row (RecyclerItemClickListener), or a click on a ListView item. */
    void tap(ViewGroup list, View row) {
        if (list instanceof AdapterView) {
            AdapterView<?> items = (AdapterView<?>) list;
            int position = items.getPositionForView(row);
            items.performItemClick(row, position, items.getItemIdAtPosition(position));
        } else {
            float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        ui.idle();
    }

    /** Types into a form field (an EditText, or the one of a TextInputLayout). */
    static void type(Activity screen, int id, String text) {
        View field = UiTestHost.find(screen, id);
        ((EditText) (field instanceof TextInputLayout ? ((TextInputLayout) field).getEditText() : field)).setText(text);
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity screen) {
        TextView text = (TextView) screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    /** The shown text view under root whose text contains the given text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void close() {
        ui.close();
        ImCore.Initializer.get().sessionManager().dispose();
        greenMail.stop();
    }
}
