package com.valnonix.slim.im.ui.activities;

import com.valnonix.slim.common.models.PinableTargetType;

/**
 * What the main screen shows: SlimBox, or a conversation (also while its image chooser sheet is
 * expanded). DrawerController reads it to decide which drawers may open.
 */
public class ViewModeController {
    public static final int VIEW_MODE_SLIM_BOX = 1;
    public static final int VIEW_MODE_CONVERSATION = 2;
    public static final int VIEW_MODE_CHOOSE_IMAGE = 3;

    private int viewMode = VIEW_MODE_SLIM_BOX;
    private PinableTargetType targetType;
    private boolean fromNotification;

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Describes the conversation shown in conversation mode; it stays until the next one is shown.
     */
    public void setConversation(PinableTargetType targetType, boolean fromNotification) {
        this.targetType = targetType;
        this.fromNotification = fromNotification;
    }

    public boolean isConversationMode() {
        return viewMode != VIEW_MODE_SLIM_BOX;
    }

    /**
     * Mail threads and folders have no members, files or mentions, so the control pane stays shut.
     */
    public boolean isMailConversationMode() {
        return isConversationMode()
                && (targetType == PinableTargetType.MailThread || targetType == PinableTargetType.MailFolder);
    }

    public boolean isConversationModeFromNotification() {
        return isConversationMode() && fromNotification;
    }
}
