package com.valnonix.slim.im.ui.activities.setup;

import android.content.Context;
import android.content.Intent;

/**
 * Utility class to create setup related intents using FLAG_ACTIVITY_FORWARD_RESULT
 */
public class ForwardingIntent extends Intent {

    /**
     * setFlags replaces all flags. The sender must use startActivity, not startActivityForResult.
     */
    public ForwardingIntent(Context activity, Class aClass) {
        super(activity, aClass);
        setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    }
}
