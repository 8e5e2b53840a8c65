/*
 * Walks the app from its launcher the way a user would, keeping a stack of open activities and,
 * beside it, the intents that opened them. Each round first settles the top screen and records it
 * the first time it is seen. It then opens a newly started activity, or returns a finishing
 * activity's result to the one below, or types the optional login once; if none applies, the walk
 * stops and asserts which screen it ended on. createAccount prepares the server before any screen
 * opens, and the screen counter numbers the files in a folder cleared at the start.
 */
package com.valnonix.slim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.im.account.AccountActivateRequest;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.AccountRegisterRequest;
import com.valnonix.slim.im.account.AccountService;
import com.valnonix.slim.im.account.DeviceResponse;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.ui.activities.SlimActivity;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The start command: {@code mvn -B test -Dtest=StartApp [-Dslim.login=email:password]}. The phone's
 * part around the app: the stand-in server on free ports with the app pointed at it, the launcher
 * activity, each activity the app starts (results handed back to their callers), the login typed
 * into the login screen when one is given. Each screen reached goes to target/start as NN-Name.png
 * and NN-Name.txt (its view tree).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Output folder: the build.dir system property, or "target" when it is unset, with the
     * subfolder start.
     */
    private final File out = new File(System.getProperty("build.dir", "target"), "start");
    /**
     * Gives the NN prefix and is incremented once per written screen, so files read 01, 02 and so
     * on; from 100 the prefix simply has three digits.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        String login = System.getProperty("slim.login", "");
        String email = login.substring(0, Math.max(0, login.indexOf(':')));
        String password = login.substring(login.indexOf(':') + 1);
        // Done first, so both account creation and the screens reach the same server.
        ImTestSupport.pointAtServer();
        if (!email.isEmpty()) {
            createAccount(email, password);
        }
        // Files from an earlier run are deleted, so numbering starts clean and old screens never
        // mix in.
        out.mkdirs();
        for (File old : out.listFiles()) {
            old.delete();
        }
        UiTestHost ui = new UiTestHost();
        Intent launcher = ui.app.getPackageManager().getLaunchIntentForPackage(ui.app.getPackageName());
        // The two deques move in step: the top intent is the one that opened the top activity,
        // which receiveResult needs as its request.
        Deque<Activity> stack = new ArrayDeque<>();
        Deque<Intent> intents = new ArrayDeque<>();
        stack.push(ui.open(launcher));
        intents.push(launcher);
        // The top is settled again after every step, but each activity is written only on its
        // first visit.
        Set<Activity> shown = new HashSet<>();
        // Starts true when no login is given, so the typing branch never runs.
        boolean typed = email.isEmpty();
        while (true) {
            Activity top = stack.peek();
            settle(ui, top);
            if (shown.add(top)) {
                write(top);
            }
            // getNextStartedActivity consumes the intent, so each start is opened once. A started
            // activity takes priority over a finishing one, and a finishing one over typing.
            Intent next = shadowOf(ui.app).getNextStartedActivity();
            if (next != null) {
                stack.push(ui.open(next));
                intents.push(next);
            } else if (top.isFinishing() && stack.size() > 1) {
                Intent request = intents.pop();
                stack.pop();
                // The finished activity's result code and data go to the activity now on top,
                // paired with the intent that started the finished one.
                shadowOf(stack.peek()).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            } else if (!typed && top instanceof AccountSetupBasic) {
                typed = true;
                type(top, R.id.account_email_et, email);
                type(top, R.id.account_setup_password_et, password);
                ui.idle();
                View button = UiTestHost.find(top, R.id.account_login_btn);
                // Fails if the screen did not enable its login button once both fields were
                // filled.
                assertTrue("login button stays disabled", button.isEnabled());
                button.performClick();
            } else {
                break;
            }
        }
        // Without a login the walk must end on the login screen; with one, on the main activity.
        assertEquals((email.isEmpty() ? AccountSetupBasic.class : SlimActivity.class).getName(),
                stack.peek().getClass().getName());
    }

    /** Sign-up and activation as the server's REST API has them, and a team made over its protocol. */
    private static void createAccount(String email, String password) throws Exception {
        // Registers the account, activates it with the server's validation token, connects as the
        // returned device and creates a team; a result of 0 marks the team as created.
        AccountService accounts = AccountManager.getInstance(ImTestSupport.app()).accountService();
        accounts.registerAccount(new AccountRegisterRequest(email, password)).toBlocking().single();
        DeviceResponse device = accounts.activateAccount(
                new AccountActivateRequest(email, ImTestSupport.SERVER.validationToken(email))).toBlocking().single();
        ImTestSupport.RawClient client = ImTestSupport.connect(device);
        assertEquals(0, client.request(0, 0, "create_team", "team",
                ImmutableMap.of("name", "Team", "desc", "", "url", "team")).path("result").asInt());
        client.close();
    }

    private static void type(Activity activity, int id, String text) {
        TextInputLayout field = UiTestHost.find(activity, id);
        // The text goes into the EditText inside the TextInputLayout, which notifies its text
        // watchers as typing would.
        field.getEditText().setText(text);
    }

    /**
     * Lets the screen run (its clock, posted work, service starts, server replies) until it starts
     * an activity, finishes, or its view tree has stayed the same for 2 s.
     */
    private static void settle(UiTestHost ui, Activity activity) throws InterruptedException {
        String tree = "";
        // Each round advances the clock 100 ms and sleeps 50 ms of real time for background
        // threads. Twenty unchanged rounds mean 2 s of clock; after 300 rounds (30 s) it returns
        // without failing. The tree starts empty and a dump never is, so the first round never
        // counts as unchanged.
        for (int still = 0, i = 0; still < 20 && i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ui.idle();
            Thread.sleep(50);
            // peekNextStartedActivity does not consume the intent, so the main loop still receives
            // it.
            if (activity.isFinishing() || shadowOf(ui.app).peekNextStartedActivity() != null) {
                return;
            }
            String last = tree;
            tree = dump(activity.getWindow().getDecorView(), "", new StringBuilder()).toString();
            still = tree.equals(last) ? still + 1 : 0;
        }
    }

    /** The screen as NN-Name.png and its view tree as NN-Name.txt. */
    private void write(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // For example, the third screen written, an AccountSetupBasic, is named
        // "03-AccountSetupBasic".
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        Files.write(new File(out, name + ".txt").toPath(),
                dump(decor, "", new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8));
        // The bitmap is sized to the decor view as laid out and drawn in software through a
        // Canvas.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("start: " + new File(out, name + ".png"));
    }

    /**
     * Writes one line per view, indented two spaces per depth, for example: TextView #title
     * "Hello". An id without a resource entry, such as one made in code, is written as its number.
     */
    private static StringBuilder dump(View view, String indent, StringBuilder tree) {
        tree.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                tree.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException madeInCode) {
                tree.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            tree.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // Visible views get no suffix, GONE views get " gone", and any other visibility gets "
        // invisible".
        tree.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible")
                .append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", tree);
            }
        }
        return tree;
    }
}
