/*
 * Checks joining a recommended team. Two raw clients on one mail domain each create a team, then a
 * third account is signed up and the join screen is started for a result from a host fragment.
 * Once both teams are listed, the app session joins one of them directly, so tapping that row
 * fails and shows a snackbar. Tapping the other row joins it, and the screen finishes with
 * RESULT_OK, a toast and a session that has a team.
 */
package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.di.ImCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Join a recommended team, as the main screen asks a device with no team to: the teams of
 * colleagues on the same mail domain are listed; after a failed join, tapping another joins it and
 * the screen returns OK.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinTeamJobTest {

    @Test
    public void joinsARecommendedTeam() throws Exception {
        pointAtServer();
        // Two teams made by two other users give the join screen exactly two entries to choose
        // between.
        ImTestSupport.RawClient ann = ImTestSupport.RawClient.signUpAndConnect("ann@example.org");
        assertEquals(0, ann.request(0, 0, "create_team", "team",
                ImmutableMap.of("name", "Ann's team", "url", "anns", "desc", "")).path("result").asInt());
        ImTestSupport.RawClient carol = ImTestSupport.RawClient.signUpAndConnect("carol@example.org");
        assertEquals(0, carol.request(0, 0, "create_team", "team",
                ImmutableMap.of("name", "Carol's team", "url", "carols", "desc", "")).path("result").asInt());
        Account bob = signUp("bob@example.org", "secret1");
        UiTestHost ui = new UiTestHost();

        // The screen is started for a result, so its result code can be read later through
        // shadowOf.
        AccountSetupJoinTeam.actionJoinTeamWithResult(ui.hostFragment, bob.getId(), 104);
        AccountSetupJoinTeam join = ui.open(ui.launched());
        StickyListHeadersListView teams = UiTestHost.find(join, R.id.recommended_team_list_rv);
        // The list loads from the server asynchronously, so the test polls until both teams are
        // listed; while teams are offered, the done button stays hidden.
        waitUntil(ui, "the recommended teams", () -> teams.getAdapter().getCount() == 2);
        assertEquals(View.GONE, UiTestHost.find(join, R.id.done_btn).getVisibility());

        // Bob joins Ann's team elsewhere first, so tapping it fails and he picks Carol's.
        int anns = "Ann's team".equals(((RecommendedTeam) teams.getAdapter().getItem(0)).team.name) ? 0 : 1;
        RecommendedTeam annsTeam = (RecommendedTeam) teams.getAdapter().getItem(anns);
        ImCore.Initializer.get().session().joinTeam(annsTeam.team, annsTeam.reason).toBlocking().single();
        // The sticky-header view wraps a plain ListView, and item clicks are performed on that
        // inner list.
        ListView list = teams.getWrappedList();
        list.performItemClick(list.getChildAt(anns), anns, 0);
        // A snackbar, with the screen still open, is how the failed join shows up.
        waitUntil(ui, "the failed join", () -> join.findViewById(R.id.snackbar_text) != null);
        // The second tap is on the other row, and only this join should finish the screen.
        list.performItemClick(list.getChildAt(1 - anns), 1 - anns, 0);
        waitUntil(ui, "the join", join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        assertEquals("成功加入团队: Carol's team", ShadowToast.getTextOfLatestToast());
        assertTrue(ImCore.Initializer.get().session().hasTeam());
        ui.close();
    }
}
