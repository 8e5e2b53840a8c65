/*
 * Shows a conversation's formatted display name, built from a Pinable by AccountUtils, in a
 * TextView that is looked up when the view is attached.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.utils.AccountUtils;

public class ConversationHeaderView extends RelativeLayout {

    private TextView nameView;

    public ConversationHeaderView(Context context) {
        super(context);
    }

    public ConversationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationHeaderView(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * nameView is set only in onAttachedToWindow, so call this after attach; a null profile leaves
     * the current text unchanged.
     */
    public void bindProfile(Pinable profile) {
        if (profile != null) {
            nameView.setText(AccountUtils.getFormattedConversationName(getContext(), profile));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        nameView = UiUtilities.getView(this, R.id.conversation_name_tv);
    }
}
