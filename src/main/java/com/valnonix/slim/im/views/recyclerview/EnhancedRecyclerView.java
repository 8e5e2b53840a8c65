package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView that list layouts declare. It behaves as a plain RecyclerView.
 */
public class EnhancedRecyclerView extends RecyclerView {

    public EnhancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
