package com.valnonix.slim.im.ui.activities.setup;

import static com.valnonix.slim.im.core.ImTestSupport.app;
import static com.valnonix.slim.im.core.ImTestSupport.pointAtServer;
import static com.valnonix.slim.im.core.ImTestSupport.signUp;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.data;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.nextDeviceWakeup;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.next;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.tap;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.type;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitForWakeup;
import static com.valnonix.slim.im.ui.activities.setup.SetupSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.di.ImCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Future;

/**
 * Create a team from the join screen's "create team" button, for a user with no colleague's team
 * to join: Next before the device session woke up does nothing, then the team is created with its
 * name and the fixed domain, and setup finishes (mode 4).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamJobTest {

    @Test
    public void createsATeam() throws Exception {
        pointAtServer();
        Account jack = signUp("jack@example.net", "secret1");
        UiTestHost ui = new UiTestHost();
        AccountSetupJoinTeam.actionJoinTeam(ui.host, new SetupData(SetupData.FLOW_MODE_NORMAL, jack.getId()));
        AccountSetupJoinTeam join = ui.open(ui.launched());
        waitUntil(ui, "the empty team list",
                () -> UiTestHost.find(join, R.id.create_new_team_manually_ll).isShown());
        tap(join, R.id.done_btn);
        assertTrue(join.isFinishing());

        Future<DeviceSession> wakeup = nextDeviceWakeup();
        // Shown, but its session binding and the wakeup not yet delivered (the main looper has not run).
        AccountSetupCreateTeam create = Robolectric.buildActivity(AccountSetupCreateTeam.class,
                next(join, AccountSetupCreateTeam.class)).setup().get();
        TextInputLayout domain = UiTestHost.find(create, R.id.device_admin_team_domain_et);
        assertEquals("teamhost.example", domain.getEditText().getText().toString());
        // Next before the device session woke up sends nothing and leaves the screen usable.
        type(create, R.id.device_admin_team_name_et, "jacks");
        tap(create, R.id.next_btn);
        assertFalse(create.isFinishing());
        waitForWakeup(ui, wakeup);
        tap(create, R.id.next_btn);

        waitUntil(ui, "the team", create::isFinishing);
        assertEquals("成功创建团队: jacks", ShadowToast.getTextOfLatestToast());
        TeamProfile team = ImCore.Initializer.get().session().getCurrentTeam();
        assertEquals("jacks", team.name);
        assertEquals("jacks.teamhost.example", team.url);
        assertEquals(0, app().preferences().getAccountLoginResult());
        SetupData finished = data(next(create, AccountSetupBasic.class));
        assertEquals(SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX, finished.getFlowMode());
        assertEquals((long) jack.getId(), finished.getAccountId());
        ui.close();
    }
}
