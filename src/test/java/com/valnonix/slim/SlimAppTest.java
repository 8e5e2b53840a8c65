/*
 * Checks that the application Robolectric starts is a SlimApp with its graphs and injected fields
 * set. It also checks that ImCore returns the same host and session objects on repeated calls.
 */
package com.valnonix.slim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.valnonix.slim.im.core.di.ImCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlimAppTest {

    @Test
    public void startsWithItsGraphsAndInjectedFields() {
        SlimApp app = (SlimApp) RuntimeEnvironment.getApplication();

        assertNotNull(app.slimIM());
        assertNotNull(app.preferences());
        assertNotNull(app.getLifeCycleLogger());
        assertNotNull(app.slimIM().httpClient());
        assertEquals("com.valnonix.slim", app.getPackageName());

        ImCore core = ImCore.Initializer.get();
        assertNotNull(core.sessionManager());
        // assertSame across two calls shows that host and session are each held once, not built on
        // every call.
        assertSame(core.host(), core.host());
        assertSame(core.session(), core.session());
    }
}
