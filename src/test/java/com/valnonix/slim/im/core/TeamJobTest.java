/*
 * Checks the join done in teamOfTwo from both sides: the app's event queue gets a JOIN for the
 * premier group with two members, the group lists both users, and the second user's wakeup reply
 * lists the team.
 */
package com.valnonix.slim.im.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.common.models.im.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's user creates a team; a second user joins it, and the app hears of the join.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamJobTest {

    @Test
    public void secondUserJoinsTheCreatedTeam() throws Exception {
        ImTestSupport.TeamOfTwo team = ImTestSupport.teamOfTwo();

        // The first queued team event must be the join; after TIMEOUT poll gives null and the next
        // line fails.
        TeamEvent joined = team.events.poll(ImTestSupport.TIMEOUT, TimeUnit.SECONDS);
        assertEquals(TeamEvent.OperateType.JOIN, joined.getOperateType());
        assertEquals(team.premier.id, joined.getTargetId());
        assertEquals(2, joined.getGroupProfile().memberCount);

        List<UserProfile> members = team.session.getMembersOfGroup(team.premier).toBlocking().single();
        assertEquals(2, members.size());
        // Member order is not relied on, so the second user may be either entry.
        assertTrue(members.get(0).email.equals("bob@example.org") || members.get(1).email.equals("bob@example.org"));
        // get(0) expects the joined team first in the wakeup reply's teams array.
        assertEquals(team.session.getProfile().id,
                team.second.request(0, 0, "wakeup").path("teams").get(0).path("team").path("team_id").asInt());
    }
}
