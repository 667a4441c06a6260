package com.zalrotia.sdk2.views.pulltorefresh.listeners;

/**
 * Told when the list is pulled down (refresh) or scrolled to its end (next page).
 */
public interface OnRefreshListener {
    void onRefresh();

    void onLoadMore();
}
