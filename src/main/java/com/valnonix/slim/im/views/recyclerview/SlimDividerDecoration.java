/*
 * Reserves a gap below each row in getItemOffsets and fills it with the line in onDraw. Both steps
 * use isLast, so a row gets a line only where it also got a gap. onDraw runs before the rows are
 * drawn, so the line sits underneath them.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valnonix.slim.R;

/**
 * Draws a one pixel divider_gray line under every row but the last one of a vertical list.
 */
public class SlimDividerDecoration extends RecyclerView.ItemDecoration {

    private static final int DIVIDER_HEIGHT = 1;

    private final Paint paint = new Paint();

    public SlimDividerDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.divider_gray));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!isLast(view, parent, state)) {
            // Only the bottom offset is set, so the next row moves down by DIVIDER_HEIGHT and the
            // line does not cover it.
            outRect.set(0, 0, 0, DIVIDER_HEIGHT);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's width inside its horizontal padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line follows the row while it is translated by item animations.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            // A row whose bottom is at 120, with no margin or translation, gets a line from y 120
            // to 121, the gap reserved in getItemOffsets.
            c.drawRect(left, top, right, top + DIVIDER_HEIGHT, paint);
        }
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // A child with no adapter position (NO_POSITION, -1) counts as last only when the item
        // count is 0.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }
}
