/*
 * Takes one private group through three visits to its settings screen. Each visit opens through
 * openSettings from the main activity and ends when the settings result is handed back to that
 * activity with screen.returnResult. Edits to the name and description are checked only after back
 * is pressed, through the group carried by the "evt_update_group_profile" event that the second
 * member's client receives. The team event queue is cleared just before the star click, so the
 * event polled next is the one the click caused. The last visit leaves the group, and the test
 * confirms that the session's joined groups no longer include it.
 */
package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.views.AppSettingItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * From the control pane of her group "design" Ann opens its settings, stars it,
 * renames and describes it, and adds Bob through the member invite screen (the pane then counts
 * two members); on a second visit she changes only the description and the name stays; on a third
 * she leaves the group and the main screen goes back to SlimBox.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSettingsJobTest {
    /**
     * The team, session and main activity under test. It is created in the test and closed in
     * tearDown.
     */
    private TeamScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void starRenameInviteAndLeave() throws Exception {
        screen = new TeamScreen();
        // The group is created straight through the session, with an empty description and Ann as
        // its only member. That is why the pane first reads "Members (1)".
        GroupProfile design = screen.team.session.createGroup("design", GroupType.Private, "").toBlocking().single();
        screen.openConversation(design);
        screen.activity.drawerController.openDrawer(DrawerController.DrawerType.ControlPane);
        TextView members = UiTestHost.find(screen.activity, R.id.control_pane_category_member_tv);
        // Waiting for the count confirms the pane belongs to the new group before its settings are
        // opened.
        screen.await("members", () -> "Members (1)".contentEquals(members.getText()));

        ConversationSettingsActivity settings = openSettings();
        AppSettingItem star = UiTestHost.find(settings, R.id.star_btn);
        assertEquals("Star", star.getTitle());
        // Earlier team events are dropped here, so the poll below sees the STAR event the click
        // produced. The poll waits at most ImTestSupport.TIMEOUT seconds.
        screen.team.events.clear();
        star.performClick();
        // The star item's title switching to "Unstar" shows that the star request came back.
        screen.await("unstar title", () -> "Unstar".equals(star.getTitle()));
        assertEquals(TeamEvent.OperateType.STAR, screen.team.events.poll(ImTestSupport.TIMEOUT, TimeUnit.SECONDS)
                .getOperateType());

        UiTestHost.find(settings, R.id.invite_btn).performClick();
        MemberInviteActivity invite = screen.openStarted(settings);
        RecyclerView outsiders = UiTestHost.find(invite, R.id.results_rv);
        // Tapping Bob among the outsiders adds him to the invitees field as a single image span.
        // The assertion counts that span.
        TeamScreen.tap(outsiders, screen.row(outsiders, "bob"));
        TextView invitees = UiTestHost.find(invite, R.id.group_invitees_et);
        Spanned picked = (Spanned) invitees.getText();
        assertEquals(1, picked.getSpans(0, picked.length(), ImageSpan.class).length);
        // The home item closes the invite screen. Its result reaches the settings screen only once
        // returnResult hands it over.
        shadowOf(invite).clickMenuItem(android.R.id.home);
        screen.await("invited", invite::isFinishing);
        screen.returnResult(settings, invite);

        ((TextView) UiTestHost.find(settings, R.id.name_et)).setText("design team");
        ((TextView) UiTestHost.find(settings, R.id.desc_et)).setText("specs and mockups");
        // Back both closes the screen and is what the test relies on to send the edited name and
        // description. The event check follows only after the result has been returned.
        settings.onBackPressed();
        screen.await("settings closed", settings::isFinishing);
        screen.returnResult(screen.activity, settings);
        // The count reaching two confirms that Bob's invitation, chosen on the settings screen,
        // was applied to the group.
        screen.await("two members", () -> "Members (2)".contentEquals(members.getText()));
        JsonNode renamed = screen.team.second.event("evt_update_group_profile").path("group");
        assertEquals("design team", renamed.path("name").asText());
        assertEquals("specs and mockups", renamed.path("desc").asText());

        // A second visit shows the plain name; saving only a new description keeps it.
        settings = openSettings();
        // On a second visit the name field must show exactly "design team", with nothing added to
        // it.
        assertEquals("design team", ((TextView) UiTestHost.find(settings, R.id.name_et)).getText().toString());
        assertEquals("specs and mockups", ((TextView) UiTestHost.find(settings, R.id.desc_et)).getText().toString());
        ((TextView) UiTestHost.find(settings, R.id.desc_et)).setText("final specs");
        settings.onBackPressed();
        screen.await("settings closed", settings::isFinishing);
        screen.returnResult(screen.activity, settings);
        // The new event must carry the unchanged name together with the new description.
        JsonNode described = screen.team.second.event("evt_update_group_profile").path("group");
        assertEquals("design team", described.path("name").asText());
        assertEquals("final specs", described.path("desc").asText());

        settings = openSettings();
        // Here the settings screen's own setting button brings up a confirm dialog, and confirming
        // it leaves the group.
        UiTestHost.find(settings, R.id.setting_btn).performClick();
        screen.ui.idle();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        screen.await("group left", settings::isFinishing);
        // After leaving, the main screen must fall back to the SlimBox container.
        screen.await("SlimBox", () -> UiTestHost.find(screen.activity, R.id.slim_box_container).isShown());
        // Passes when no joined group has the design group's id, and also when the list is empty.
        for (GroupProfile joined : screen.team.session.fetchGroups("join").toBlocking().single()) {
            assertFalse(joined.id == design.id);
        }
    }

    /**
     * Opens settings from the main activity's setting button and takes the activity that click
     * started. It then waits until the star item is shown, which signals that the group profile
     * has loaded. Callers must have the group's conversation open on the main activity first.
     */
    private ConversationSettingsActivity openSettings() throws Exception {
        UiTestHost.find(screen.activity, R.id.setting_btn).performClick();
        ConversationSettingsActivity settings = screen.openStarted(screen.activity);
        screen.await("group profile", () -> UiTestHost.find(settings, R.id.star_btn).isShown());
        assertTrue(UiTestHost.find(settings, R.id.setting_btn).isShown());
        return settings;
    }
}
