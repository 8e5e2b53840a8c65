/*
 * Drives the nickname step of the join-team flow against the test server. A raw client creates a
 * real team, and a second signed-up account opens AccountSetupUserOptions with that team as its
 * recommendation. It types a nickname and taps done. The wakeup future is taken before the screen
 * opens and waited for before any typing, so the screen has its device session when the join
 * starts. Once the screen finishes, the test checks the toast, the session's current team, the
 * stored login result and the flow mode passed to the login screen.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.data;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.next;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.nextDeviceWakeup;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitForWakeup;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.di.ImCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Future;

/**
 * Choose the in-team nickname for a recommended team (join mode 10): the screen shows the team,
 * takes the nickname, joins, and setup finishes (mode 4). The nickname itself is never sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NicknameJobTest {

    @Test
    public void choosesTheNicknameAndJoins() throws Exception {
        pointAtServer();
        ImTestSupport.RawClient ann = ImTestSupport.RawClient.signUpAndConnect("ann@example.org");
        RecommendedTeam recommended = new RecommendedTeam();
        recommended.team = new TeamProfile();
        // The id is read from the create_team reply's team.team_id field, so the recommendation
        // points at a team the server holds.
        recommended.team.id = ann.request(0, 0, "create_team", "team",
                ImmutableMap.of("name", "Ann's team", "url", "anns", "desc", "")).path("team").path("team_id").asInt();
        recommended.team.name = "Ann's team";
        recommended.reason = "team_domain";
        Account bob = signUp("bob@example.org", "secret1");
        UiTestHost ui = new UiTestHost();

        SetupData setupData = new SetupData(SetupData.FLOW_MODE_JOIN_TEAM, bob.getId());
        setupData.setRecommendedTeam(recommended);
        // Taken before actionUserOptions so the first wakeup the screen causes cannot be missed;
        // the future completes on that first emission only.
        Future<DeviceSession> wakeup = nextDeviceWakeup();
        AccountSetupUserOptions.actionUserOptions(ui.host, setupData);
        // ui.launched() is the intent actionUserOptions started from the host, and opening it
        // creates the screen under test.
        AccountSetupUserOptions options = ui.open(ui.launched());
        waitForWakeup(ui, wakeup);
        assertEquals("Ann's team", ((TextView) UiTestHost.find(options, R.id.team_name_tv)).getText().toString());
        type(options, R.id.device_admin_user_nickname_et, "bobby");
        tap(options, R.id.done_btn);

        // The screen finishes only after the join reply arrives off the main thread, so waitUntil
        // keeps idling the looper until isFinishing turns true.
        waitUntil(ui, "the join", options::isFinishing);
        assertEquals("成功加入团队: Ann's team", ShadowToast.getTextOfLatestToast());
        assertEquals(recommended.team.id, ImCore.Initializer.get().session().getCurrentTeam().id);
        // 0 is the login result a completed join leaves, against the -1 WrongPasswordLoginTest
        // expects after a refused login.
        assertEquals(0, app().preferences().getAccountLoginResult());
        assertEquals(SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX, data(next(options, AccountSetupBasic.class)).getFlowMode());
        ui.close();
    }
}
