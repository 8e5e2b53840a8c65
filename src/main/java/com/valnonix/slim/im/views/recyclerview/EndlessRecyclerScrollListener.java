/*
 * Watches a linear list's scrolling and asks for the next page once the last loaded item comes
 * within a threshold of the visible window. A loading flag blocks repeated requests until the item
 * count grows, which marks the page as arrived and advances the page counter.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class EndlessRecyclerScrollListener extends RecyclerView.OnScrollListener {

    private int previousTotal = 0;
    /**
     * Starts true so the first data load counts as a page arriving, making currentPage 1 before
     * any request.
     */
    private boolean loading = true;

    private int visibleThreshold = 5;

    private int currentPage = 0;
    private int startingPageIndex = 0;

    int firstVisiblePosition, visibleItemCount, totalItemCount;

    private final LinearLayoutManager linearLayoutManager;
    private final OnLoadMoreListener onLoadMoreListener;

    public EndlessRecyclerScrollListener(LinearLayoutManager linearLayoutManager, OnLoadMoreListener onLoadMoreListener) {
        this.linearLayoutManager = linearLayoutManager;
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setVisibleThreshold(int threshold) {
        this.visibleThreshold = threshold;
    }

    public int getVisibleThreshold() {
        return this.visibleThreshold;
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = linearLayoutManager.getItemCount();
        firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();

        // A drop in item count means the list was replaced, so paging restarts; an empty list also
        // rearms loading so that its first fill counts as a page arriving.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startingPageIndex;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) { this.loading = true; }
        }
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // With 40 items, 10 on screen and the first at 26, 40 - 10 = 30 is at most 26 + 5 = 31, so
        // the next page is requested.
        boolean hasReachedThreshold = (totalItemCount - visibleItemCount) <= (firstVisiblePosition + visibleThreshold);
        if (!loading && hasReachedThreshold) {

            if (onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore(currentPage + 1);
            }

            loading = true;
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }
}
