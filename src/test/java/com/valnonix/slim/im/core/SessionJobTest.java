/*
 * Opens the session in stages with one account: a host address with nothing listening gives Failed
 * and a closed host, the real host without a team gives Failed with the host open, and after
 * createTeam a third open gives Opened with a live team session. Each openSession call waits for
 * its own outcome, so the stages run strictly in order.
 */
package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.openSession;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

/**
 * Log in and open the session: a refused host server ends it as failed; then handshake, device
 * wakeup (no team yet), team creation, then team wakeup and the conversation list.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {

    @Test
    public void opensTheSessionThroughDeviceAndTeamWakeup() throws Exception {
        pointAtServer();
        signUp("erin@example.org", "secret1");
        DeviceSession deviceSession = ImCore.Initializer.get().session();

        // A host server that refuses the connection ends the opening as failed.
        String hostServer = app().preferences().getHostServer();
        // Binding port 0 gets a free port; try-with-resources closes the socket, leaving nothing
        // listening there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            app().preferences().setHostServer("ws://127.0.0.1:" + closed.getLocalPort() + "/ws");
        }
        assertEquals(SessionManager.SessionStatus.Failed, openSession());
        assertEquals(Host.Status.Closed, ImCore.Initializer.get().host().getStatus());
        // Restored to the value pointAtServer set, before the next open.
        app().preferences().setHostServer(hostServer);

        // The host reaches Opened, but without a team the session still ends as Failed.
        assertEquals(SessionManager.SessionStatus.Failed, openSession());
        assertEquals(Host.Status.Opened, ImCore.Initializer.get().host().getStatus());
        assertFalse(deviceSession.hasTeam());

        TeamProfile team = new TeamProfile();
        team.name = "Erin's team";
        team.description = "tests";
        team.url = "erins";
        deviceSession.createTeam(team).toBlocking().single();
        assertEquals(SessionManager.SessionStatus.Opened, openSession());

        TeamSession teamSession = deviceSession.getCurrentTeamSession();
        assertEquals("Erin's team", deviceSession.getCurrentTeam().name);
        assertEquals("erin@example.org", teamSession.getCurrentUser().email);
        assertTrue(teamSession.isAlive());
        List<Conversation> conversations = teamSession.conversationManager().getRecentConversations().toBlocking().single();
        // The new team's recent list holds only the premier group's conversation, named after the
        // team.
        assertEquals(1, conversations.size());
        assertEquals("Erin's team", conversations.get(0).getName());
        assertEquals(PinableTargetType.Premier, conversations.get(0).getTargetType());
    }
}
