package com.valnonix.slim.mail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class MimeType {

    /**
     * True when the content is present (a uri is known) and some installed activity views its
     * type.
     */
    public static boolean isViewable(Context context, Uri contentUri, String contentType) {
        if (contentUri == null || TextUtils.isEmpty(contentType)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Utils.setIntentDataAndTypeAndNormalize(intent, contentUri, contentType);
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
