package com.valnonix.slim.im.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.SlimBox;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Base of the main screen: the navigation drawer on the left, the control pane on the right and,
 * in between, SlimBox lying over the conversation (the content pane's menu). The view mode, the
 * toolbar icon and title, and Back follow the drawers: the burger and the app name over SlimBox,
 * the arrow and the conversation's title over a conversation.
 */
public abstract class DrawerActivity extends AbstractActivity
        implements DrawerController.DrawerListener, ControllableCallback {

    DrawerController drawerController;
    ViewModeController viewModeController;

    /**
     * The fragment's Back handler. AbstractActivity asks this activity, which asks the fragment
     * first.
     */
    private ControllableCallback controlCallback;

    /**
     * The last title set, shown whenever the conversation comes out from under SlimBox.
     */
    private CharSequence conversationTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setControlCallback(this);
        viewModeController = new ViewModeController();
        drawerController = new DrawerController(this, viewModeController);
        // setup inflates slim_main again, so the SlimBox container exists only after it. A
        // recreated activity gets its SlimBox back from the fragment manager.
        drawerController.setup(this);
        if (drawerController.getSlimBox() == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.slim_box_content, SlimBox.newInstance())
                    .commit();
        }
        onSlimBoxShown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (drawerController != null) {
            drawerController.destroy();
        }
    }

    @Override
    protected int getCapability() {
        return super.getCapability() | CAPABILITY_CUSTOM_LAYOUT;
    }

    /**
     * DrawerController puts this same layout in place again inside the navigation drawer.
     */
    @Override
    protected int getLayoutResID() {
        return R.layout.slim_main;
    }

    /**
     * One of the ViewModeController modes: 1 SlimBox, 2 conversation, 3 the conversation's image
     * chooser.
     */
    public void enterViewMode(int viewMode) {
        viewModeController.setViewMode(viewMode);
        drawerController.syncViewMode(viewModeController);
        shutControlPaneUnlessNeeded();
    }

    public void disableDrawers() {
        drawerController.disableDrawers();
    }

    public void enableDrawers() {
        drawerController.enableDrawers();
        shutControlPaneUnlessNeeded();
    }

    /**
     * The control pane serves IM conversations only, not SlimBox or mail.
     */
    private void shutControlPaneUnlessNeeded() {
        if (!viewModeController.isConversationMode() || viewModeController.isMailConversationMode()) {
            drawerController.disableDrawer(DrawerController.DrawerType.ControlPane);
        }
    }

    @Override
    public void setControlCallback(ControllableCallback controlCallback) {
        this.controlCallback = controlCallback;
    }

    /**
     * Back closes, in order: what the fragment has open (the image sheet), SlimBox's action menu,
     * the side drawers, the conversation (back to SlimBox). Only then does the activity finish.
     */
    @Override
    public boolean onBackPressing() {
        if (controlCallback != null && controlCallback.onBackPressing()) {
            return true;
        }
        SlimBox slimBox = drawerController.getSlimBox();
        if (!viewModeController.isConversationMode() && slimBox != null && slimBox.closeMenu(true)) {
            return true;
        }
        return drawerController.ensureCloseDrawer();
    }

    /**
     * Over SlimBox the burger toggles the navigation drawer; otherwise home is Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!viewModeController.isConversationMode() && drawerController.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Titles belong to the conversation. While SlimBox covers it they are only kept.
     */
    @Override
    public void setTitle(CharSequence title) {
        conversationTitle = title;
        if (viewModeController == null || viewModeController.isConversationMode()) {
            super.setTitle(title);
        }
    }

    @Override
    public void onDrawerStateChange(DrawerController.DrawerType drawerType, int oldState, int newState) {
        if (drawerType == DrawerController.DrawerType.ContentPane) {
            if (newState == MenuDrawer.STATE_OPEN) {
                enterViewMode(ViewModeController.VIEW_MODE_SLIM_BOX);
                onSlimBoxShown();
            } else if (newState == MenuDrawer.STATE_CLOSED) {
                onConversationShown();
            }
        }
    }

    @Override
    public void onDrawerSlide(DrawerController.DrawerType drawerType, float openRatio, int offsetPixels) {
        // The icon turns with the drawer: SlimBox fully shown is the burger, an open navigation
        // drawer over SlimBox the arrow.
        if (drawerType == DrawerController.DrawerType.ContentPane) {
            setIconTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, 1 - openRatio);
        } else if (drawerType == DrawerController.DrawerType.ConversationList
                && !viewModeController.isConversationMode()) {
            setIconTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, openRatio);
        }
    }

    private void onSlimBoxShown() {
        displayHomeAsDrawer();
        super.setTitle(getText(R.string.app_name));
        SlimBox slimBox = drawerController.getSlimBox();
        if (slimBox != null) {
            slimBox.updateUI();
        }
    }

    /**
     * With no conversation under it, SlimBox slides straight back.
     */
    private void onConversationShown() {
        if (getSupportFragmentManager().findFragmentById(getContentId()) == null) {
            drawerController.enterSlimBox();
            return;
        }
        if (!viewModeController.isConversationMode()) {
            enterViewMode(ViewModeController.VIEW_MODE_CONVERSATION);
        }
        displayHomeAsUp();
        super.setTitle(conversationTitle);
    }
}
