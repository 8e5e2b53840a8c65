package com.valnonix.slim.im.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationContexts;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.setup.SplashActivity;
import com.valnonix.slim.im.ui.fragments.ControlPaneSlider;
import com.valnonix.slim.im.ui.fragments.ConversationMessageFragment;
import com.valnonix.slim.im.ui.fragments.FolderConversationFragment;
import com.valnonix.slim.im.ui.fragments.NavigationSlider;
import com.valnonix.slim.im.ui.fragments.ThreadConversationFragment;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.utils.IntentUtilities;
import com.valnonix.slim.im.utils.ServiceUtils;

import net.simonvt.menudrawer.MenuDrawer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.android.content.ContentObservable;
import rx.subscriptions.CompositeSubscription;

/**
 * The main screen. A conversation picked in SlimBox, in the navigation drawer, or named by a
 * slim://ui.im.slim.com/view/conversations/&lt;id&gt;?type=... link (notifications, search and
 * group creation results) opens beneath SlimBox. The activity is single-task, so links reach it
 * through onNewIntent. It leaves for the login flow once the service logs the device out.
 */
public class SlimActivity extends DrawerActivity implements NavigationSlider.ConversationCallbacks,
        ConversationMessageFragment.TeamActionListener {
    private static final String KEY_CONVERSATION_CONTEXT = "conversation_context";
    private static final String KEY_VIEW_MODE = "view_mode";

    private final Logger logger = LoggerFactory.getLogger(SlimActivity.class);
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * The conversation hosted in the content container, null when there is none.
     */
    private ConversationContext conversationContext;
    private MenuItem pinMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments bind without creating the service, so it is started here.
        ServiceUtils.startImSessionService(this, "SlimActivity");
        subscriptions.add(ContentObservable.fromLocalBroadcast(this,
                new IntentFilter(ImSessionService.ACTION_DEVICE_LOGOUT))
                .subscribe(intent -> onDeviceLogout()));

        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            // The fragment manager has put the conversation back; only the mode is restored here.
            conversationContext = savedInstanceState.getParcelable(KEY_CONVERSATION_CONTEXT);
            if (conversationContext != null
                    && savedInstanceState.getInt(KEY_VIEW_MODE) != ViewModeController.VIEW_MODE_SLIM_BOX) {
                viewModeController.setConversation(conversationContext.getTargetType(), false);
                enterViewMode(ViewModeController.VIEW_MODE_CONVERSATION);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_CONVERSATION_CONTEXT, conversationContext);
        outState.putInt(KEY_VIEW_MODE, viewModeController.getViewMode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        subscriptions.clear();
    }

    /**
     * Only conversation links are handled; the launch intent from Splash has no data.
     */
    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || data == null) {
            return;
        }
        long targetId;
        try {
            targetId = Long.parseLong(data.getLastPathSegment());
        } catch (NumberFormatException e) {
            logger.warn("no conversation id in {}", data);
            return;
        }
        // The profile, when the link carries one, also gives the conversation its name.
        ConversationProfile profile = IntentUtilities.detachChatProfile(intent);
        ConversationContext context = profile != null
                ? ConversationContexts.create(profile)
                : ConversationContexts.create(targetId, IntentUtilities.detachTargetType(intent));
        boolean fromNotification =
                AccountUtils.VIEW_SOURCE_NOTIFICATION.equals(IntentUtilities.detachViewSource(data));
        showConversation(context, fromNotification);
    }

    /**
     * ConversationMessageFragment asks for storage through this activity, so the answer is handed
     * on to the conversation shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContentId());
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConversationSelected(ConversationContext section, boolean multiSelect) {
        showConversation(section, false);
    }

    /**
     * The conversation already shown is kept as it is; another one replaces it. Either way
     * SlimBox and the side drawers move away, at once when the link came from a notification.
     */
    private void showConversation(ConversationContext context, boolean fromNotification) {
        if (!isShown(context)) {
            Fragment fragment = createConversationFragment(context);
            if (fragment == null) {
                logger.warn("no screen for {} conversations", context.getTargetType());
                return;
            }
            conversationContext = context;
            // The old conversation's Back handler goes with it; the new one registers itself.
            setControlCallback(null);
            // Until the conversation wakes up and names itself.
            setTitle(context.getName() == null ? "" : AccountUtils.getFormattedConversationName(this, context));
            getSupportFragmentManager().beginTransaction()
                    .replace(getContentId(), fragment)
                    .commit();
            // Run now: once SlimBox moves away, DrawerActivity looks for the conversation in its
            // container.
            getSupportFragmentManager().executePendingTransactions();
        }
        viewModeController.setConversation(context.getTargetType(), fromNotification);
        enterViewMode(ViewModeController.VIEW_MODE_CONVERSATION);
        drawerController.closeDrawers();
    }

    private boolean isShown(ConversationContext context) {
        // Types are compared by value, as ConversationMessageFragment does: links only know "group".
        return conversationContext != null
                && getSupportFragmentManager().findFragmentById(getContentId()) != null
                && conversationContext.getTargetId() == context.getTargetId()
                && conversationContext.getTargetType().value().equals(context.getTargetType().value());
    }

    /**
     * Returns null for targets without a conversation screen (attachments, unknown types).
     */
    private static Fragment createConversationFragment(ConversationContext context) {
        switch (context.getTargetType()) {
            case User:
            case Group:
            case Channel:
            case Premier:
                return ConversationMessageFragment.newInstance(context);
            case MailThread:
                return ThreadConversationFragment.newInstance(context);
            case MailFolder:
                return FolderConversationFragment.newInstance(context);
            default:
                return null;
        }
    }

    /**
     * The user has left the conversation shown: it is closed and SlimBox comes back.
     */
    @Override
    public void onGroupLeft() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContentId());
        if (fragment != null) {
            setControlCallback(null);
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
        conversationContext = null;
        drawerController.closeDrawers();
        drawerController.enterSlimBox();
    }

    @Override
    public void onGroupProfileUpdate(GroupProfile profile) {
        if (conversationContext != null) {
            conversationContext.updatePinable(profile);
        }
        setTitle(AccountUtils.getFormattedConversationName(this, profile));
    }

    /**
     * The control pane is bound to the conversation shown while it is open, and released once it
     * is closed again.
     */
    @Override
    public void onDrawerStateChange(DrawerController.DrawerType drawerType, int oldState, int newState) {
        super.onDrawerStateChange(drawerType, oldState, newState);
        ControlPaneSlider controlPane = drawerController.getControlPaneSlider();
        if (drawerType != DrawerController.DrawerType.ControlPane || controlPane == null) {
            return;
        }
        if (oldState == MenuDrawer.STATE_CLOSED) {
            controlPane.unbindViewModel();
            controlPane.setConversation(conversationContext);
            controlPane.bindViewModel();
        } else if (newState == MenuDrawer.STATE_CLOSED) {
            controlPane.unbindViewModel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_slim, menu);
        pinMenuItem = menu.findItem(R.id.menu_pin);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        syncPinMenuItem();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void enterViewMode(int viewMode) {
        super.enterViewMode(viewMode);
        syncPinMenuItem();
    }

    /**
     * ConversationMessageFragment clicks menu_pin and sets its icon and title. The item shows only
     * over a conversation that can be pinned (the ones the fragment enables it for), never over
     * SlimBox or the image chooser. Its visibility is switched in place, so the icon the fragment
     * set stays.
     */
    private void syncPinMenuItem() {
        if (pinMenuItem == null) {
            return;
        }
        boolean visible = false;
        if (viewModeController.getViewMode() == ViewModeController.VIEW_MODE_CONVERSATION
                && conversationContext != null) {
            PinableTargetType targetType = conversationContext.getTargetType();
            visible = targetType == PinableTargetType.Channel && !isPremier(conversationContext)
                    || targetType == PinableTargetType.Group
                    || targetType == PinableTargetType.User;
        }
        pinMenuItem.setVisible(visible);
    }

    /**
     * Links name the premier group a channel; the team's cached group tells it apart.
     */
    private static boolean isPremier(ConversationContext context) {
        TeamSession teamSession = ImCore.Initializer.get().session().getCurrentTeamSession();
        GroupProfile group = teamSession == null ? null : teamSession.getCachedGroupById(context.getTargetId());
        return group != null && group.isPremier();
    }

    /**
     * The service has cleared the account. Splash finds no login and starts the login flow.
     */
    final void onDeviceLogout() {
        logger.info("device logged out, back to login");
        startActivity(IntentUtilities.createRestartAppIntent(this, SplashActivity.class));
        finish();
    }
}
