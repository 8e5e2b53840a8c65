package com.valnonix.slim.mail.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public class Utils {

    /**
     * Sets data and type with the mime type lower-cased, so that intent filters match "IMAGE/JPEG"
     * as "image/jpeg". From JELLY_BEAN on Intent does that itself, and lower-cases the scheme too.
     */
    public static Intent setIntentDataAndTypeAndNormalize(Intent intent, Uri uri, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return intent.setDataAndTypeAndNormalize(uri, type);
        }
        return intent.setDataAndType(uri, type == null ? null : type.trim().toLowerCase(Locale.ROOT));
    }
}
