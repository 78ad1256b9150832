package net.zenvevan.ifamily.util;

import android.util.Log;
import android.widget.AbsListView;

/**
 * Asks for the next page as the list nears its end; the loading flag blocks repeat requests until
 * the item count grows.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    public EndlessScrollListener() {
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }
    /**
     * currentPage starts at startPage, so the first request asks for startPage + 1.
     */
    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        startingPageIndex = startPage;
        currentPage = startPage;
    }

    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // Sets the starting page index
    private int startingPageIndex = 0;

    /**
     * A pending load counts as finished only once the total item count exceeds this baseline.
     */
    public void setPreviousTotalItemCount(int totalItem){
        previousTotalItemCount = totalItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private int mLastFirstVisibleItem;
    private int visibleThreshold = 5;
    private boolean loading = false;
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if(mLastFirstVisibleItem<firstVisibleItem)
        {
            Log.i("SCROLLING DOWN","TRUE");
        }
        if(mLastFirstVisibleItem>firstVisibleItem)
        {
            Log.i("SCROLLING UP","TRUE");
        }
        mLastFirstVisibleItem = firstVisibleItem;

        Log.d("MeasureData", "totalItemCount=" + totalItemCount + ",prev=" + previousTotalItemCount
                +", loading=" + loading + ",first=" + firstVisibleItem + ", visibles=" + visibleItemCount);
        // The page advances only after the adapter reports more items than before.
        if (loading) {
            if (totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
                currentPage++;
            }
        }

        // Example: first 10, 6 visible, threshold 5 and a total of 21 gives 21 >= 21, so a load is
        // requested.
        if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount)) {
            // A false return leaves loading unset, so onLoadMore is called again on the next
            // scroll event near the end.
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    /**
     * Clears a pending load without advancing the page, so the same page is requested again.
     */
    public void resetLoading(){
        loading = false;
    }

    // Defines the process for actually loading more data based on page
    // Returns true if more data is being loaded; returns false if there is no more data to load.
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
