/*
 * Image view that tints its drawable with the color for a user's online status.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.OnlineStatus;
import com.valnonix.slim.widgets.BezelImageView;

public class OnlineStatusIndicatorView extends BezelImageView {

    public OnlineStatusIndicatorView(Context context) {
        super(context);
    }

    public OnlineStatusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineStatusIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * SRC_IN keeps the drawable's shape and replaces its colors with the status color. The switch
     * throws on a null status, and any value other than Online or Offline leaves the current tint
     * in place.
     */
    public void setStatus(OnlineStatus onlineStatus) {

        switch (onlineStatus) {
            case Online: {
                getDrawable().setColorFilter(getResources().getColor(R.color.status_online), PorterDuff.Mode.SRC_IN);
                break;
            }
            case Offline: {
                getDrawable().setColorFilter(getResources().getColor(R.color.status_offline), PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
}
