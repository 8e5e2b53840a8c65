/*
 * Builds avatar and file-thumbnail URLs under a given host, inserting the current team's id read
 * from the injected DeviceSession. One instance is created when the class loads. Its constructor
 * pulls the DeviceSession from the shared ImCore component, so the first use of Resources also
 * builds that component if nothing has yet.
 */
package com.valnonix.slim.im.core.file;

import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.di.ImCore;

import javax.inject.Inject;

public final class Resources {
    @Inject
    DeviceSession deviceSession;

    private static final Resources resourcesInstance = new Resources();

    protected Resources() {
        ImCore.Initializer.get().inject(this);
    }

    public static Resources getResourcesInstance() {
        return resourcesInstance;
    }

    long getTeamId() {
        // Read on every call, so URLs reflect whichever team the session has selected at that
        // moment.
        return deviceSession.getCurrentTeam().id;
    }

    public static String getAvatarUrl(String host, UserProfile profile) {
        Resources res = getResourcesInstance();
        return String.format("%s/d/a/u/%d/%d?t=%d", host, res.getTeamId(), profile.id, profile.updatedTime);
    }

    public static String getAvatarUrl(String host, long userId, long updateTime) {
        Resources res = getResourcesInstance();
        return String.format("%s/d/a/u/%d/%d?t=%d", host, res.getTeamId(), userId, updateTime);
    }

    public static String getAvatarUrl(String host, long userId) {
        Resources res = getResourcesInstance();
        return String.format("%s/d/a/u/%d/%d", host, res.getTeamId(), userId);
    }

    public static String getFileThumbnailUrl(String host, String guid) {
        return getFileThumbnailUrl(host, guid, 690, 384);
    }

    public static String getFileThumbnailUrl(String host, String guid, int width, int height) {
        Resources res = getResourcesInstance();
        return String.format("%s/d/f/%d/%s?size=%dx%d", host, res.getTeamId(), guid, width, height);
    }
}
