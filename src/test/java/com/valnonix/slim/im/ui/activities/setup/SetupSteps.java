package com.valnonix.slim.im.ui.activities.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.di.ImCore;

import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The setup screens' common test steps: typing into a form field, tapping, waiting for the
 * server's reply or the device session's wakeup on the main looper, and reading the snackbar and
 * the next step and the SetupData it gets.
 */
final class SetupSteps {
    private static final long WAIT_MS = 20000;

    private SetupSteps() {
    }

    static void type(Activity screen, int inputId, String text) {
        TextInputLayout input = UiTestHost.find(screen, inputId);
        input.getEditText().setText(text);
    }

    static void tap(Activity screen, int id) {
        UiTestHost.find(screen, id).performClick();
    }

    /** Idles the main looper (and the service starts) until the condition holds, or fails after 20 s. */
    static void waitUntil(UiTestHost ui, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        for (ui.idle(); !condition.getAsBoolean(); ui.idle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The device session's next wakeup; take it before the screen that asks for one opens. */
    static Future<DeviceSession> nextDeviceWakeup() {
        return ImCore.Initializer.get().sessionManager().onDeviceWakeup().first().toBlocking().toFuture();
    }

    /** Waits for that wakeup and lets the screen's main-thread handlers take it. */
    static void waitForWakeup(UiTestHost ui, Future<DeviceSession> wakeup) throws InterruptedException {
        waitUntil(ui, "the device session", wakeup::isDone);
        ui.idle();
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity screen) {
        TextView text = (TextView) screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void waitForSnackbar(UiTestHost ui, Activity screen, String text) throws InterruptedException {
        waitUntil(ui, "snackbar \"" + text + "\", shown: " + snackbar(screen), () -> text.equals(snackbar(screen)));
    }

    static View snackbarAction(Activity screen) {
        return screen.getWindow().getDecorView().findViewById(R.id.snackbar_action);
    }

    /** The step a screen started next. */
    static Intent next(Activity from, Class<? extends Activity> step) {
        Intent intent = UiTestHost.launched(from);
        assertEquals(step.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The SetupData a step hands on. */
    static SetupData data(Intent intent) {
        return intent.getParcelableExtra(SetupData.EXTRA_SETUP_DATA);
    }
}
