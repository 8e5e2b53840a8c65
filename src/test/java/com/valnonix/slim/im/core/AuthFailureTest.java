package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.ImTestSupport.TIMEOUT;
import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.UtilConfig;

import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.LogoutRequest;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Host;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A token the server no longer knows is refused at auth: the host turns Unauthorized, and
 * ImSessionService logs out and wipes the stored account and credentials; the server settings stay.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFailureTest {

    @Test
    public void refusedAuthWipesTheStoredAccount() throws Exception {
        // As on a phone for an app targeting API 23: SparseArray.valueAt past the end gives null
        // (DeviceSession.getCurrentTeamSession with no team yet).
        UtilConfig.setThrowExceptionForUpperArrayOutOfBounds(false);
        pointAtServer();
        Account account = signUp("fred@example.org", "secret1");
        app().preferences().setAccountName("fred@example.org");
        AccountManager.getInstance(app()).accountService()
                .logout(new LogoutRequest(account.getTid(), account.getTstoken())).toBlocking().single();

        ImSessionService service = Robolectric.buildService(ImSessionService.class).create().get();
        service.onStartCommand(new Intent(app(), ImSessionService.class)
                .setAction(ImSessionService.ACTION_WAKEUP_DEVICE_SESSION), 0, 1);
        for (long end = System.currentTimeMillis() + TIMEOUT * 1000L;
             AccountUtils.getDefaultAccount(app()) != null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(AccountUtils.getDefaultAccount(app()));
        assertEquals("", app().preferences().getAccountName());
        assertEquals(ImTestSupport.SERVER.hostUrl(), app().preferences().getHostServer());
        assertEquals(Host.Status.Closed, ImCore.Initializer.get().host().getStatus());
    }
}
