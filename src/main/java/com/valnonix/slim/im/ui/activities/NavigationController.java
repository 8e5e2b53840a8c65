/*
 * Keeps one process-wide instance bound to the application context, which senders use to post a
 * selected or deselected ConversationContext and listeners subscribe to as an Observable.
 */
package com.valnonix.slim.im.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valnonix.slim.im.models.ConversationContext;

import rx.Observable;
import rx.android.content.ContentObservable;

/**
 * IM navigation controller.
 * Broadcasts conversation context selection changes locally.
 */
public class NavigationController {

    private static final String ACTION_CHANGE_SELECTION = "com.valnonix.slim.im.context_change";
    private static final String ARG_CONVERSATION_CONTEXT = "NavigationController_conversation_context";
    private static NavigationController instance;
    private static final Object lock = new Object();
    private final IntentFilter intentFilter = new IntentFilter(ACTION_CHANGE_SELECTION);
    private final Context context;

    private NavigationController(Context context) {
        // Holding the application context keeps the singleton from retaining an activity.
        this.context = context
                .getApplicationContext();
    }

    public static NavigationController getInstance(Context context) {
        // The lock ensures concurrent first calls create just one instance; later calls ignore
        // their context argument.
        synchronized (lock) {
            if (instance == null) {
                instance = new NavigationController(context);
            }
            return instance;
        }
    }

    public void deselectContext(ConversationContext context) {
        broadcastSync(context, false);
    }

    private void broadcastSync(ConversationContext context, boolean checked) {
        Intent intent = new Intent(ACTION_CHANGE_SELECTION);
        // The flag is written on the caller's own object before it is parceled, so the caller sees
        // the change too.
        context.checked = checked;
        intent.putExtra(ARG_CONVERSATION_CONTEXT, context);
        // Synchronous delivery runs all matching receivers before this method returns.
        LocalBroadcastManager.getInstance(this.context).sendBroadcastSync(intent);
    }

    public void selectContext(ConversationContext context) {
        broadcastSync(context, true);
    }

    public Observable<ConversationContext> selectionChange() {
        // Each subscription registers its own receiver for the filter; the map unpacks the context
        // sent by broadcastSync.
        return ContentObservable.fromLocalBroadcast(context, intentFilter)
                .map(intent -> {
                    ConversationContext conversationContext = intent.getParcelableExtra(ARG_CONVERSATION_CONTEXT);
                    return conversationContext;
                });
    }

}
