package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.core.ImTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From SlimBox's invite button Ann invites two colleagues by e-mail; a wrong address is
 * marked on its row first, and inviting Bob, already in the team, is reported. The server records
 * the invitations: an invited colleague sees the team recommended "by invitation".
 */
@RunWith(RobolectricTestRunner.class)
public class ColleagueInviteJobTest {
    private TeamScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void invitesColleaguesByEmail() throws Exception {
        screen = new TeamScreen();
        UiTestHost.find(screen.activity, R.id.invite_colleague_fab).performClick();
        ColleagueInviteActivity invite = screen.openStarted(screen.activity);
        ViewGroup form = UiTestHost.find(invite, R.id.account_setup_invite_colleague_form_view);
        screen.await("team session", () -> UiTestHost.find(invite, R.id.next_btn).isEnabled());

        EditText first = (EditText) form.getChildAt(0);
        first.setText("carol@other");
        UiTestHost.find(invite, R.id.next_btn).performClick();
        screen.ui.idle();
        assertEquals(invite.getString(R.string.account_setup_error_email_invalid), first.getError());

        first.setText("carol@other.org");
        UiTestHost.find(invite, R.id.add_colleague_btn).performClick();
        ((EditText) form.getChildAt(1)).setText("dan@other.org");
        UiTestHost.find(invite, R.id.next_btn).performClick();
        screen.await("invitation sent", () -> TeamScreen.snackbar(invite) != null);
        assertEquals("邀请成功，被邀请者将会收到一封邀请邮件", TeamScreen.snackbar(invite));

        ImTestSupport.RawClient carol = ImTestSupport.RawClient.signUpAndConnect("carol@other.org");
        JsonNode teams = carol.request(0, 0, "get_recommended_teams").path("teams");
        assertEquals(1, teams.size());
        assertEquals("invitation", teams.get(0).path("reason").asText());
        assertEquals("Ann's team", teams.get(0).path("team").path("name").asText());
        carol.close();

        // "Continue" gives one empty row for the next round; Bob is already in the team.
        invite.findViewById(android.support.design.R.id.snackbar_action).performClick();
        screen.ui.idle();
        assertEquals(1, form.getChildCount());
        ((EditText) form.getChildAt(0)).setText("bob@example.org");
        UiTestHost.find(invite, R.id.next_btn).performClick();
        screen.await("failed invitation", () -> TeamScreen.snackbar(invite) != null
                && TeamScreen.snackbar(invite).contains("bob@example.org"));
        assertEquals(invite.getString(R.string.colleague_invitation_error_result_fmt, "bob@example.org"),
                TeamScreen.snackbar(invite));
    }
}
