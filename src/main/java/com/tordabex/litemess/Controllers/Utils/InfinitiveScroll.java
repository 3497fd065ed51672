package com.tordabex.litemess.Controllers.Utils;

import android.widget.AbsListView;

/**
 * Calls {@link #onLoadMore} when the list is scrolled to its top, once per page: the next call
 * waits until the list has grown from the last one, so an empty page ends the loading.
 */
public abstract class InfinitiveScroll implements AbsListView.OnScrollListener {
    private int previousTotalItemCount = -1;
    private boolean loading = true;
    private int currentPage = 0;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && visibleItemCount > 0 && firstVisibleItem == 0) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
