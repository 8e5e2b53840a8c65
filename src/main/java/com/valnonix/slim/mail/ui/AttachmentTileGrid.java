package com.valnonix.slim.mail.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valnonix.slim.mail.core.Attachment;

import java.util.List;

/**
 * Lays out one AttachmentTile per image attachment in rows of equal square cells, as many per row
 * as fit at TILE_MIN_SIZE_DP.
 */
public class AttachmentTileGrid extends FrameLayout {

    private static final int TILE_MIN_SIZE_DP = 96;

    private final int mTileMinSize;
    private int mColumnCount = 1;
    private int mTileSize;

    public AttachmentTileGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTileMinSize = Math.round(TILE_MIN_SIZE_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * Renders the attachments into the tiles by position, reusing the tiles already there and
     * dropping the extra ones. The tiles open no dialogs and read no attachment list, so the
     * fragment manager and the list uri are not used; a re-render after a download
     * (loaderResult true) draws the same way.
     */
    public void configureGrid(FragmentManager fragmentManager, Object attachmentsListUri,
            List<Attachment> attachments, boolean loaderResult) {
        final int count = attachments.size();
        for (int i = 0; i < count; i++) {
            AttachmentTile tile;
            if (i < getChildCount()) {
                tile = (AttachmentTile) getChildAt(i);
            } else {
                tile = new AttachmentTile(getContext());
                addView(tile);
            }
            tile.render(attachments.get(i));
        }
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        mColumnCount = Math.max(1, width / mTileMinSize);
        mTileSize = width / mColumnCount;
        final int childSpec = MeasureSpec.makeMeasureSpec(mTileSize, MeasureSpec.EXACTLY);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        final int rows = (count + mColumnCount - 1) / mColumnCount;
        setMeasuredDimension(width, rows * mTileSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            final int x = (i % mColumnCount) * mTileSize;
            final int y = (i / mColumnCount) * mTileSize;
            child.layout(x, y, x + mTileSize, y + mTileSize);
        }
    }
}
