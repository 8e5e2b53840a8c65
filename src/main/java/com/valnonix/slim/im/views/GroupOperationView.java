/*
 * Shows a star or unstar label for a conversation and reports taps on it. initWithContext picks
 * the label text from the conversation's pinned flag. onFinishInflate finds the label and
 * subscribes to its clicks, which are passed on to the ActionListener.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationContext;

import rx.android.view.ViewObservable;
import rx.functions.Action1;

public class GroupOperationView extends RelativeLayout{

    private TextView starView;
    private ActionListener listener;

    public GroupOperationView(Context context) {
        super(context);
    }

    public GroupOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupOperationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Must run after inflation, because starView is only set in onFinishInflate; a pinned
     * conversation gets the unstar text.
     */
    public void initWithContext(ConversationContext context) {
        if (context.isPinned()) {
           starView.setText(R.string.un_star_conversation);
        } else {
            starView.setText(R.string.star_conversation);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        starView = UiUtilities.getView(this, R.id.star_tv);
        subscribeToUI();
    }

    private void subscribeToUI() {
        // Each click calls whichever listener setActionListener stored at the time of the click,
        // so the listener can be replaced later.
        ViewObservable.clicks(starView).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                listener.onStarClicked();
            }
        });


    }

    public static interface ActionListener {
        void onStarClicked();
    }
}
