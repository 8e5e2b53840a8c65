/*
 * Subscribes to the team session's presence lists and waits for the second user to show Online,
 * then closes that user's socket and waits for Offline. Each emitted list is scanned whole, and
 * awaitStatus returns on the first entry matching both user id and status.
 */
package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.ImTestSupport.TIMEOUT;
import static org.junit.Assert.assertNotNull;

import com.google.common.collect.ImmutableList;
import com.valnonix.slim.common.models.OnlineStatus;
import com.valnonix.slim.common.models.im.UserPresence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app sees the second user online, then offline when that user's connection closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {

    @Test
    public void presenceChangeIsSeenByTheOtherUser() throws Exception {
        ImTestSupport.TeamOfTwo team = ImTestSupport.teamOfTwo();
        BlockingQueue<ImmutableList<UserPresence>> presences = new LinkedBlockingQueue<>();
        team.session.presenceManager().getPresences().subscribe(presences::add);

        awaitStatus(presences, team.secondId, OnlineStatus.Online);
        // Blocks until the second client's socket is closed; no logout request is sent first.
        team.second.closeBlocking();
        awaitStatus(presences, team.secondId, OnlineStatus.Offline);
    }

    private static void awaitStatus(BlockingQueue<ImmutableList<UserPresence>> presences, long user,
                                    OnlineStatus status) throws InterruptedException {
        // Each poll waits up to TIMEOUT seconds; lists without a match are skipped, and a gap
        // longer than TIMEOUT ends the loop.
        for (ImmutableList<UserPresence> list = presences.poll(TIMEOUT, TimeUnit.SECONDS); list != null;
             list = presences.poll(TIMEOUT, TimeUnit.SECONDS)) {
            for (UserPresence presence : list) {
                if (presence.id == user && presence.status == status) {
                    return;
                }
            }
        }
        // Reached only after a poll timed out; assertNotNull on null always fails, with this
        // message.
        assertNotNull("no " + status + " for user " + user, null);
    }
}
