package com.valnonix.slim.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds the views of one conversation, one under another, and tells each child that is a
 * DetachListener when it is removed, so it can drop what it registered.
 */
public class ConversationContainer extends LinearLayout {

    public interface DetachListener {
        void onDetachedFromParent();
    }

    public ConversationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (child instanceof DetachListener) {
                    ((DetachListener) child).onDetachedFromParent();
                }
            }
        });
    }
}
