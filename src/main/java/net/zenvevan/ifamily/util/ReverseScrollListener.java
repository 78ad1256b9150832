package net.zenvevan.ifamily.util;

import android.util.Log;
import android.widget.AbsListView;

/**
 * Loads older items when the user scrolls near the top of a list, for lists that grow upward.
 */
public abstract class ReverseScrollListener implements AbsListView.OnScrollListener {
    // The minimum amount of items to have above your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = false;
    // Sets the starting page index
    private int startingPageIndex = 0;

    public ReverseScrollListener() {
    }

    public ReverseScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public ReverseScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    /**
     * Lets the owner reset the baseline count, for example after replacing the list contents.
     * Loading ends only once the total count exceeds this value.
     */
    public void setPreviousTotalItemCount(int count) {
        this.previousTotalItemCount = count;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d("MeasureData", "totalItemCount=" + totalItemCount + ",prev=" + previousTotalItemCount + ", loading=" + loading + ",first=" + firstVisibleItem + ", visibles=" + visibleItemCount);
        // If it’s currently loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && firstVisibleItem < visibleThreshold) {
            // Whatever the subclass returns becomes the loading state. Returning false allows a
            // new request on the next scroll event.
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
