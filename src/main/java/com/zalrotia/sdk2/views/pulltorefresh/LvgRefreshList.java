/*
 * Wraps a RecyclerView with a vertical linear layout in a FrameLayout and turns two gestures into
 * listener calls: a downward drag while the list is at its top calls onRefresh, and a scroll that
 * reaches the bottom calls onLoadMore. Three flags gate these calls, so no second refresh or page
 * load starts while one is pending, and no page load starts during a refresh or after the last
 * page. The caller must end each request with stopRefresh or stopLoadMore. Until it does, further
 * pulls or scrolls of that kind are ignored.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;

/**
 * A list that refreshes when pulled down at its top and asks for the next page when scrolled to
 * its end (until the last page was loaded).
 */
public class LvgRefreshList extends FrameLayout {

    private final RecyclerView recyclerView;
    private final ProgressBar progressBar;
    private OnRefreshListener refreshListener;
    /**
     * Set by refresh and cleared only by stopRefresh; while true, both refresh and loadMore return
     * at once.
     */
    private boolean isRefreshing;
    private boolean isLoadingMore;
    /**
     * Written by both stop calls, so the most recent one decides; it blocks loadMore but never
     * refresh.
     */
    private boolean isEnd;
    /**
     * Y of the last ACTION_DOWN, the point a pull is measured from.
     */
    private float downY;

    public LvgRefreshList(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        // The progress bar floats centered over the top of the list and stays hidden until
        // refresh(true) shows it.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // dy > 0 is a scroll toward the end, and canScrollVertically(1) being false means
                // the bottom is reached; this can fire on many scroll events, so loadMore's flags
                // are what prevent duplicate requests.
                if (dy > 0 && !view.canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Starts a refresh (with the progress shown when showProgress is true).
     */
    public void refresh(boolean showProgress) {
        if (isRefreshing || refreshListener == null) {
            return;
        }
        isRefreshing = true;
        // stopRefresh hides the bar again whichever value was passed here.
        progressBar.setVisibility(showProgress ? VISIBLE : GONE);
        refreshListener.onRefresh();
    }

    public void stopRefresh(boolean isEnd) {
        isRefreshing = false;
        this.isEnd = isEnd;
        progressBar.setVisibility(GONE);
    }

    public void stopLoadMore(boolean isEnd) {
        isLoadingMore = false;
        this.isEnd = isEnd;
    }

    private void loadMore() {
        if (isEnd || isRefreshing || isLoadingMore || refreshListener == null) {
            return;
        }
        isLoadingMore = true;
        refreshListener.onLoadMore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull down while the list is at its top.
                if (!recyclerView.canScrollVertically(-1)
                        && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4) {
                    // Example: with a touch slop of 8 px the finger must move more than 32 px
                    // below its down point; returning true takes the rest of the gesture away from
                    // the RecyclerView.
                    refresh(true);
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
