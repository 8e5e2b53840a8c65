package com.valnonix.slim.im.views.recyclerview.glide;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;

/**
 * Feeds RecyclerView scrolls to Glide's {@link ListPreloader}, which loads images for the
 * maxPreload items beyond the visible range in the scroll direction. Only linear layouts are
 * tracked.
 */
public class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {

    private final ListPreloader<T> listPreloader;

    public RecyclerViewPreloader(ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadSizeProvider, int maxPreload) {
        listPreloader = new ListPreloader<>(preloadModelProvider, preloadSizeProvider, maxPreload);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            return;
        }
        int visibleCount = Math.abs(firstVisible - linearLayoutManager.findLastVisibleItemPosition()) + 1;
        // ListPreloader never reads the list view, so none is passed.
        listPreloader.onScroll(null, firstVisible, visibleCount, recyclerView.getAdapter().getItemCount());
    }
}
