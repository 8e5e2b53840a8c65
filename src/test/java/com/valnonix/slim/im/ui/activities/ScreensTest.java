/*
 * Opens every screen in two tests. The first runs without any login and covers splash and setup.
 * The second first runs signInWithTeam and then covers the screens that need a team session. Each
 * screen is wrapped in screen(), which passes the block to ErrorCollector.checkSucceeds, so a
 * failing screen is recorded and the rest still run. A block calls the app's launcher on host or
 * hostFragment, takes the started intent with launched(), opens it with open(), and looks up ids
 * with finds(). tearDown closes the UI host and disposes the session manager only when signedIn is
 * set.
 */
package com.valnonix.slim.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.TextMessage;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.ImTestSupport;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationContexts;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupAuthenticateEmail;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupChooseProvider;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupConfigureMailbox;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupCreateAccount;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupCreateTeam;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupEnableEmail;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupJoinTeam;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupPasswordForget;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupRegisterAccount;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupUserOptions;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupVerifyToken;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.ui.activities.setup.SplashActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.viewmodels.message.MessageViewConfig;
import com.valnonix.slim.mail.compose.ComposeActivity;
import com.valnonix.slim.widgets.cropper.Crop;
import com.valnonix.slim.widgets.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;


/**
 * Opens every screen from the intent its callers build (the app's own launchers, called from a
 * plain host activity or a fragment on it), drives it to RESUMED and finds the views its code
 * looks up. A missing layout, view id or class, or a crash while opening, fails that screen; the
 * other screens still run.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The address Ann signs up with in signInWithTeam.
     */
    private static final String EMAIL = "ann@example.org";

    /**
     * Collects failures from every screen block and from the uncaught exception handler. They are
     * all reported together when the test ends.
     */
    @Rule
    public final ErrorCollector errors = new ErrorCollector();

    private UiTestHost ui;
    private Application app;
    private AppCompatActivity host;
    private Fragment hostFragment;
    /**
     * Set by signInWithTeam, so tearDown disposes the session manager only in a test that opened
     * sessions.
     */
    private boolean signedIn;

    @Before
    public void setUp() {
        // What would crash the app on a phone (Rx errors without onError end up here) fails the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> errors.addError(e));
        // The application, host activity and host fragment come from one UiTestHost. Launchers
        // that take either an activity or a fragment therefore start from the same host.
        ui = new UiTestHost();
        app = ui.app;
        host = ui.host;
        hostFragment = ui.hostFragment;
    }

    @After
    public void tearDown() throws Exception {
        ui.close();
        if (signedIn) {
            // Runs after ui.close(), and only for the signed-in test.
            ImCore.Initializer.get().sessionManager().dispose();
        }
    }

    /**
     * Returns the intent that the last launcher call started, as UiTestHost records it.
     */
    private Intent launched() {
        return ui.launched();
    }

    private <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        return ui.open(intent);
    }

    private static View find(Activity activity, int id) {
        return UiTestHost.find(activity, id);
    }

    /**
     * Looks up every id in the given order and returns the activity unchanged, so a screen block
     * can end with a single finds call.
     */
    private static Activity finds(Activity activity, int... ids) {
        for (int id : ids) {
            find(activity, id);
        }
        return activity;
    }

    /** One screen's block; a screen that fails is reported and the next one still runs. */
    private void screen(Callable<Activity> block) {
        // The Callable's returned activity is not used. Only whether the block throws matters.
        errors.checkSucceeds(block);
    }

    @Test
    public void splashReachesLoginAndSetupScreensOpen() throws Exception {
        // No stored login: Splash waits 700 ms and starts the login screen for a result.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper by exactly the 700 ms the splash screen waits, so its delayed
        // start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(AccountSetupBasic.class.getName(), login.getComponent().getClassName());
        // The login screen is opened from the very intent that Splash built.
        screen(() -> finds(open(login), R.id.account_email_et, R.id.account_setup_password_et,
                R.id.account_login_btn, R.id.account_register_btn, R.id.reset_password_btn));

        screen(() -> {
            // Each setup launcher gets a SetupData built with the flow mode that the screen's
            // callers pass.
            AccountSetupRegisterAccount.actionRegisterAccount(host, new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT));
            return finds(open(launched()), R.id.account_setup_account_register_view, R.id.next_btn);
        });
        screen(() -> {
            AccountSetupPasswordForget.actionResetSetPassword(host, new SetupData(SetupData.FLOW_MODE_RETURN_NO_ACCOUNTS_RESULT));
            return finds(open(launched()), R.id.account_invite_email_et, R.id.forget_password_btn);
        });
        screen(() -> {
            AccountSetupVerifyToken.actionVerifyToken(host, new SetupData(SetupData.FLOW_MODE_VERIFY_INVITE_CODE));
            return finds(open(launched()), R.id.account_setup_email_token_form_view, R.id.next_btn);
        });
        screen(() -> {
            AccountSetupEnableEmail.actionEnableEmailService(host, new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT));
            return finds(open(launched()), R.id.enable_email_service_btn);
        });
        screen(() -> {
            AccountSetupChooseProvider.actionChooseProvider(host, new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT));
            return finds(open(launched()), R.id.mail_provider_lv);
        });
        screen(() -> {
            SetupData provider = new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT);
            // The authenticate screen is opened for a named mail provider, which is set before
            // launching.
            provider.setMailProvider("example.com");
            AccountSetupAuthenticateEmail.actionAuthenticate(host, provider);
            return finds(open(launched()), R.id.account_setup_email_login_form, R.id.account_email_et);
        });
        screen(() -> {
            SetupData custom = new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT);
            // The "custom" provider opens the manual mailbox form with its receive and send server
            // fields.
            custom.setMailProvider("custom");
            AccountSetupConfigureMailbox.actionMailboxSettings(host, custom);
            return finds(open(launched()), R.id.account_server_receive, R.id.account_security_type_send, R.id.done);
        });
        screen(() -> {
            AccountSetupCreateAccount.actionCreateAccount(host, new SetupData(SetupData.FLOW_MODE_CREATE_ACCOUNT));
            return finds(open(launched()), R.id.account_admin_ll, R.id.done_btn);
        });
        screen(() -> {
            // This launcher runs from hostFragment with a request code, so the intent is started
            // for a result.
            AccountSetupJoinTeam.actionJoinTeamWithResult(hostFragment, 1, 104);
            return finds(open(launched()), R.id.device_admin_ll, R.id.create_new_team_manually_ll);
        });
        screen(() -> {
            AccountSetupCreateTeam.actionCreateTeam(host, new SetupData(SetupData.FLOW_MODE_CREATE_TEAM, 1));
            return finds(open(launched()), R.id.device_admin_create_ll, R.id.next_btn);
        });
        screen(() -> {
            AccountSetupUserOptions.actionUserOptions(host, new SetupData(SetupData.FLOW_MODE_CREATE_TEAM, 1));
            return finds(open(launched()), R.id.device_admin_join_team_user_options_form, R.id.done_btn);
        });
    }

    /**
     * Ann signs up on the stand-in server, her device session opens as ImSessionService opens it,
     * she creates her team and the session opens again with it; Splash then finds a login.
     */
    private TeamSession signInWithTeam() throws Exception {
        // The flag is set before anything can fail, so tearDown still disposes the session manager
        // after a partial sign-in.
        signedIn = true;
        ImTestSupport.pointAtServer();
        ImTestSupport.signUp(EMAIL, "secret1");
        // A freshly signed-up user has no team yet, so the first attempt to open a session must
        // report Failed.
        assertEquals(SessionManager.SessionStatus.Failed, ImTestSupport.openSession());
        TeamProfile team = new TeamProfile();
        team.name = "Ann's team";
        team.description = "";
        team.url = "anns";
        // The team is created through the same session object that was just opened.
        ImCore.Initializer.get().session().createTeam(team).toBlocking().single();
        // With a team in place, opening the session again must succeed.
        assertEquals(SessionManager.SessionStatus.Opened, ImTestSupport.openSession());
        // Stores a login result in the preferences so that Splash later finds a login and goes
        // straight to the main screen.
        SlimApp.get(app).preferences().setAccountLoginResult(0);
        // The team session used by every screen below.
        return ImCore.Initializer.get().session().getCurrentTeamSession();
    }

    @Test
    public void signedInScreensOpen() throws Exception {
        TeamSession teamSession = signInWithTeam();
        // The default account feeds the mailbox settings and compose screens.
        Account account = AccountUtils.getDefaultAccount(app);
        UserProfile user = teamSession.getCurrentUser();
        // The first group Ann has joined is used as the conversation target for every group
        // screen.
        GroupProfile premier = teamSession.fetchGroups("join").toBlocking().single().get(0);
        ConversationContext group = ConversationContexts.create(premier);

        // A stored login: Splash goes straight to the main screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(SlimActivity.class.getName(), main.getComponent().getClassName());
        screen(() -> finds(open(main), R.id.content_pane, R.id.slim_box_content, R.id.navigation_drawer,
                R.id.navigation_control_pane, R.id.slim_box_container, R.id.slim_box_action_menu,
                R.id.conversation_list_container, R.id.control_pane));

        // A conversation link (notification, search or group creation result) opens beneath SlimBox.
        Intent link = AccountUtils.createConversationIntent(premier);
        // Resolving the component through the package manager turns the link into an explicit
        // intent that open() can instantiate.
        link.setComponent(link.resolveActivity(app.getPackageManager()));
        screen(() -> {
            Activity conversation = finds(open(link), R.id.message_list_rv, R.id.message_text_et,
                    R.id.message_send_btn, R.id.message_upload_btn, R.id.file_sheet);
            // The pin item must be present in the conversation's options menu.
            assertNotNull(shadowOf(conversation).getOptionsMenu().findItem(R.id.menu_pin));
            return conversation;
        });

        MessageViewConfig files = new MessageViewConfig();
        files.context = group;
        files.viewType = MessageViewConfig.ViewType.File;
        // A file view in descending order over the premier group.
        files.order = MessageViewConfig.Order.Desc;
        screen(() -> {
            TeamMessageActivity.viewMessages(host, files);
            return finds(open(launched()), R.id.team_messages_ll, R.id.message_list_rv);
        });
        // This message is built locally and never sent. Its fields only give the context view a
        // target and sender to open with.
        TextMessage text = new TextMessage();
        text.id = 11L;
        text.type = "text";
        text.sender = user.id;
        text.target = premier.id;
        text.targetType = "group";
        text.content = "hello";
        screen(() -> {
            TeamMessageActivity.viewContextMessages(host, text);
            return finds(open(launched()), R.id.context_messages_ll, R.id.message_list_rv);
        });

        screen(() -> {
            UserProfileActivity.viewProfile(host, user);
            return finds(open(launched()), R.id.member_avatar_iv, R.id.card_nickname_tv, R.id.card_email_tv);
        });
        screen(() -> {
            UserProfileActivity.editProfile(hostFragment, user);
            return finds(open(launched()), R.id.user_profile_camera, R.id.full_name_et, R.id.phone_number_et);
        });
        screen(() -> {
            SettingsActivity.launchSettings(host, user);
            return finds(open(launched()), R.id.user_profile_settings, R.id.modify_password_item,
                    R.id.app_settings_mailbox, R.id.app_settings_logout);
        });
        screen(() -> {
            // The mailbox settings for the stored account are shown as a preference fragment
            // inside the content container.
            AccountSetupConfigureMailbox.actionMailboxSettingsWithResult(hostFragment, new SetupData(SetupData.FLOW_MODE_RETURN_TO_CALLER, account.getId()), 102);
            AppCompatActivity mailbox = open(launched());
            assertTrue(mailbox.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PreferenceFragmentCompat);
            return mailbox;
        });
        screen(() -> {
            BrowserActivity.launchURL(host, "http://vendor.example/app/about.html", "About");
            Activity browser = open(launched());
            // The browser puts a WebView as the first child of its content container and shows the
            // title it was given.
            assertTrue(((ViewGroup) find(browser, R.id.content)).getChildAt(0) instanceof WebView);
            assertEquals("About", browser.getTitle());
            return browser;
        });
        screen(() -> {
            // Category search started from the fragment for a result must show the tab strip, the
            // pager and a results list.
            SearchActivity.categorySearchForResult(hostFragment, new SearchConfig(33), 101);
            return finds(open(launched()), R.id.tabs, R.id.pager, R.id.results_rv);
        });
        screen(() -> {
            ConversationSettingsActivity.showConversationSettingForResult(hostFragment, 100, group);
            return finds(open(launched()), R.id.group_profile_view, R.id.star_btn, R.id.invite_btn, R.id.archive_btn);
        });
        screen(() -> {
            ColleagueInviteActivity.inviteColleague(host);
            return finds(open(launched()), R.id.account_setup_invite_colleague_form_view, R.id.add_colleague_btn);
        });
        screen(() -> {
            ComposeActivity.composeToAddress(host, account, "bob@example.org");
            return finds(open(launched()), R.id.compose_to, R.id.compose_subject, R.id.compose_body);
        });
        screen(() -> {
            // An empty GroupProfile is passed, as for a brand new group.
            GroupCreationActivity.createGroupWithResult(hostFragment, 100, new GroupProfile());
            return finds(open(launched()), R.id.group_type_switch, R.id.group_backdrop_iv,
                    R.id.collapsing_toolbar, R.id.conversation_create_view);
        });
        screen(() -> {
            MemberInviteActivity.inviteForResult(hostFragment, 100, group);
            return finds(open(launched()), R.id.member_invite_view, R.id.search_action_view);
        });

        // Like the text message above, this file message exists only locally. Its file name and
        // MIME type are what the detail and viewer screens read.
        FileMessage file = new FileMessage();
        file.id = 12L;
        file.type = "file";
        file.sender = user.id;
        file.target = premier.id;
        file.targetType = "group";
        file.metadata.fileName = "notes.txt";
        file.metadata.mimeType = "text/plain";
        screen(() -> {
            FileDetailActivity.viewFileDetail(host, group, new ConversationMessage(user, file));
            return finds(open(launched()), R.id.file_comments_view, R.id.comment_list_rv);
        });
        screen(() -> {
            ImageViewerActivity.viewImage(host, file);
            return finds(open(launched()), R.id.photo_pv, R.id.image_file_download_pb, R.id.viewer_message_file_tile);
        });

        ConversationContext attachments = ConversationContexts.moreEntry("Mail", PinableTargetType.MailAttachments);
        // The section type is set after creation so the file list opens as the favourite file
        // folder.
        attachments.sectionType = ConversationContext.FAVORITE_FILE_FOLDER;
        screen(() -> {
            FileActivity.viewFiles(hostFragment, attachments);
            return finds(open(launched()), R.id.attachment_list_view);
        });

        // The profile screen's avatar change: a picked image goes to the cropper.
        File image = new File(app.getCacheDir(), "source.png");
        // Writes a real 64 by 64 PNG so the cropper is given an image it can decode.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen(() -> {
            // The crop output goes to the cache directory. The crop is made square and started
            // with both the host activity and the fragment.
            new Crop(Uri.fromFile(image)).output(Uri.fromFile(new File(app.getCacheDir(), "cropped.png")))
                    .asSquare().start(host, hostFragment);
            Activity crop = open(launched());
            // The intent the crop builder started must open CropImageActivity itself.
            assertTrue(crop instanceof CropImageActivity);
            return finds(crop, R.id.clipImageLayout, R.id.btn_done, R.id.btn_cancel);
        });
    }
}
