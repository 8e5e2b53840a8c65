package com.valnonix.slim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.UtilConfig;
import android.view.View;

import com.valnonix.slim.im.services.ImSessionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part for screen tests: the one running ImSessionService that bindService and startService reach,
 * a plain caller activity (and a fragment on it) for the app's launchers, and opening the activities they start.
 */
public final class UiTestHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AppCompatActivity host;
    public final Fragment hostFragment;
    private final ServiceController<ImSessionService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public UiTestHost() {
        // As on a phone for an app targeting API 23: SparseArray.valueAt past the end gives null
        // (DeviceSession.getCurrentTeamSession with no team yet).
        UtilConfig.setThrowExceptionForUpperArrayOutOfBounds(false);
        Intent bind = new Intent(app, ImSessionService.class);
        service = Robolectric.buildService(ImSessionService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));

        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        hostFragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(hostFragment, "caller").commit();
        host.getSupportFragmentManager().executePendingTransactions();
    }

    /** What the last launcher started from the given activity. */
    public static Intent launched(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** What the last launcher started from the host activity or its fragment. */
    public Intent launched() {
        return launched(host);
    }

    /** Runs the main looper's due work and delivers the service starts it made. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(start).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Drives the intent's activity to RESUMED and lets its posted work and service starts run. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        idle();
        T activity = controller.get();
        assertTrue(cls.getSimpleName() + " not resumed", activity.isResumed());
        assertFalse(cls.getSimpleName() + " finished", activity.isFinishing());
        return activity;
    }

    /** The view the screen's code looks up, failing with the screen and id names. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(activity.getClass().getSimpleName() + " has no "
                + activity.getResources().getResourceEntryName(id), view);
        return (T) view;
    }

    public void close() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }
}
