/*
 * Delivers each dispatched TeamEvent to the registered callbacks in the order they were added. The
 * list allows duplicates: a callback added twice runs twice per event, and each removeCallback
 * drops one occurrence.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.common.models.im.TeamEvent;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class EventController {

    private final ArrayList<TeamEventCallback> eventCallbacks = Lists.newArrayList();

    void dispatchTeamEvent(TeamEvent teamEvent) {
        // Iterating a copy lets a callback add or remove callbacks during dispatch without a
        // ConcurrentModificationException. Such changes take effect from the next event.
        ArrayList<TeamEventCallback> list = new ArrayList<>(eventCallbacks);

        for (TeamEventCallback callback : list) {
            assert callback != null;
            callback.handleTeamEvent(teamEvent);
        }
    }

    public void addCallback(TeamEventCallback callback) {
        eventCallbacks.add(callback);
    }

    public void removeCallback(TeamEventCallback callback) {
        eventCallbacks.remove(callback);
    }

    public interface TeamEventCallback {
        public void handleTeamEvent(TeamEvent teamEvent);
    }
}
