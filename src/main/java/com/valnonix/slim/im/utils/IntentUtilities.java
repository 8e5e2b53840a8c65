package com.valnonix.slim.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;

public final class IntentUtilities {
    public static final String ACTIVITY_INTENT_HOST = "ui.im.slim.com";
    /**
     * Extra key shared by detachUserProfile, detachChatProfile and detachGroupProfile, so the
     * parcelable stored under it must be of the type the chosen detach method returns.
     */
    public static final String PROFILE_CHAT_PROFILE = "profile_chat_profile";

    private IntentUtilities() {
    }

    private static final String CONVERSATION_TYPE_PARAM = "type";
    private static final String ACTIVITY_INTENT_SCHEME = "slim";

    public static Uri.Builder createActivityIntentUrlBuilder(String intentPath) {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(ACTIVITY_INTENT_SCHEME);
        builder.authority(ACTIVITY_INTENT_HOST);
        builder.path(intentPath);
        return builder;
    }

    public static void attachConversationType(Uri.Builder builder, PinableTargetType value) {
        // Stored as the type's value() string; detachTargetType turns it back with
        // PinableTargetType.fromString.
        builder.appendQueryParameter(CONVERSATION_TYPE_PARAM, value.value());
    }

    public static PinableTargetType detachTargetType(Intent intent) {
        // rawValue is null when the intent has no data URI or lacks the type parameter, and is
        // passed to fromString as is.
        final String rawValue = getStringFromIntent(intent, CONVERSATION_TYPE_PARAM);
        return PinableTargetType.fromString(rawValue);
    }

    private static final String CONVERSATION_SESSION_NAME_PARAM = "session_name";

    public static void attachSessionName(Uri.Builder builder, String sessionName) {
        builder.appendQueryParameter(CONVERSATION_SESSION_NAME_PARAM, sessionName);
    }

    public static String detachSessionName(Intent intent) {
        return getStringFromIntent(intent, CONVERSATION_SESSION_NAME_PARAM);
    }

    public static UserProfile detachUserProfile(Intent intent) {
        return intent.getParcelableExtra(IntentUtilities.PROFILE_CHAT_PROFILE);
    }

    public static ConversationProfile detachChatProfile(Intent intent) {
        return intent.getParcelableExtra(IntentUtilities.PROFILE_CHAT_PROFILE);
    }

    private static final String CONVERSATION_SOURCE_PARAM = "source";

    /**
     * Takes the Uri itself rather than an Intent, so data must be non-null; a missing source
     * parameter becomes "normal".
     */
    public static String detachViewSource(Uri data) {
        String source = data.getQueryParameter(CONVERSATION_SOURCE_PARAM);

        // "normal" Source
        if (source == null) {
            source = "normal";
        }

        return source;
    }

    public static Uri.Builder attachViewSource(Uri.Builder builder, String source) {
        // Unlike the other attach methods this returns the builder, so calls can be chained.
        return builder.appendQueryParameter(CONVERSATION_SOURCE_PARAM, source);
    }

    public static GroupProfile detachGroupProfile(Intent intent) {
        return intent.getParcelableExtra(IntentUtilities.PROFILE_CHAT_PROFILE);
    }

    private static int getIntFromIntent(Intent intent, String paramName) {
        // Returns 0 when the intent has no data URI, but -1 when the URI lacks the parameter or it
        // does not parse, so the two cases give different values.
        int id = 0;
        final Uri intentUri = intent.getData();
        if (intentUri != null) {
            id = IntentUtilities.getIntParamFromUri(intentUri, paramName, -1);
        }
        return id;
    }

    private static long getLongFromIntent(Intent intent, String paramName) {
        // Both a missing data URI and a missing or unparsable parameter give -1 here.
        long id = -1;
        final Uri intentUri = intent.getData();
        if (intentUri != null) {
            id = IntentUtilities.getLongParamFromUri(intentUri, paramName, -1);
        }

        return id;
    }

    private static String getStringFromIntent(Intent intent, String paramName) {
        String param = null;
        final Uri intentUri = intent.getData();
        if (intentUri != null) {
            param = IntentUtilities.getStringParamFromUri(intentUri, paramName, null);
        }
        return param;
    }

    private static long getLongParamFromUri(Uri uri, String paramName, long defaultValue) {
        long result = defaultValue;
        final String paramValue = uri.getQueryParameter(paramName);
        // Null and empty both keep the default; a value like "12a" or one beyond long range throws
        // NumberFormatException, which is swallowed so defaultValue is returned.
        if (!TextUtils.isEmpty(paramValue)) {
            try {
                result = Long.parseLong(paramValue);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static int getIntParamFromUri(Uri uri, String paramName, int defaultValue) {
        int result = defaultValue;
        final String paramValue = uri.getQueryParameter(paramName);
        // Same as the long version but with int range, e.g. "3000000000" overflows and returns
        // defaultValue.
        if (!TextUtils.isEmpty(paramValue)) {
            try {
                result = Integer.parseInt(paramValue);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static String getStringParamFromUri(Uri uri, String paramName, String defaultValue) {
        String result = defaultValue;
        final String paramValue = uri.getQueryParameter(paramName);
        // Unlike the numeric parsers, a present but empty value is returned as is; only an absent
        // parameter yields defaultValue.
        if (paramValue != null) {
            result = paramValue;
        }
        return result;
    }

    public static Intent createRestartAppIntent(Context context, Class<? extends Activity> rootActivityClass) {
        final Intent intent = new Intent(context, rootActivityClass);
        // Both factories go through prepareRestartAppIntent, which forces ACTION_MAIN and the
        // LAUNCHER category.
        IntentUtilities.prepareRestartAppIntent(intent);
        return intent;
    }

    public static Intent createRestartAppIntent(Uri data) {
        // No explicit component is set here, so the system resolves the target from the action,
        // category and data URI.
        final Intent intent = new Intent(Intent.ACTION_MAIN, data);
        IntentUtilities.prepareRestartAppIntent(intent);
        return intent;
    }

    private static void prepareRestartAppIntent(Intent intent) {
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // remove old activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // start the activity in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
