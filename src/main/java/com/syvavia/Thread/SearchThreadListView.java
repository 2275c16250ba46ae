/*
 * A thread list that can open on a search hit and then page forward from it. The hosting activity
 * sets the hit's message id, an end-of-list callback and the search-mode flag. onEventMainThread
 * reacts to collection updates: it jumps to the hit once, and on later updates keeps the same rows
 * in view while earlier items are added above. onScrollEvent reports the top to the shared
 * delegate only after completedFirstUpdate is set, and reports the bottom only in search mode.
 * setFooter drives the bottom spinner from the query state.
 */
package com.syvavia.Thread;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.syvavia.EventBus.QueryState;

public class SearchThreadListView extends ThreadListView {
    private boolean displayingSearchResults = false;
    private String searchResultMessageId;
    private SearchResultDelegate searchResultDelegate;
    /**
     * Thread segment of the first adapter item, recorded at the last position restore. The value
     * -1 means nothing has been recorded yet.
     */
    private long storedFirstThreadSegment = -1;


    public void setDisplayingSearchResults(boolean displayingSearchResults) {
        this.displayingSearchResults = displayingSearchResults;
        // Transcript mode is off in search mode so that new items do not pull the list to the end,
        // away from the hit. Leaving search mode restores normal scrolling and hides the footer
        // spinner.
        setTranscriptMode(displayingSearchResults ? TRANSCRIPT_MODE_DISABLED : TRANSCRIPT_MODE_NORMAL);
        if (!displayingSearchResults) {
            footerSpinner.setVisibility(GONE);
        }
    }
    public void setSearchResultMessageId(String searchResultMessageId) {
        this.searchResultMessageId = searchResultMessageId;
    }

    public void setSearchResultDelegate(SearchResultDelegate searchResultDelegate) {
        this.searchResultDelegate = searchResultDelegate;
    }

    public SearchThreadListView(Context context) {
        super(context);
    }

    public SearchThreadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchThreadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollEvent(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The first two rows both count as the top. completedFirstUpdate keeps the initial layout
        // and the jump to a hit from triggering this call.
        if (totalItemCount > 0 && firstVisibleItem <= 1 && delegate != null && completedFirstUpdate) {
            delegate.didScrollToTop();
        }

        // The bottom is reached when the last visible row is the last item. For example, first 45
        // plus 5 visible equals 50 total.
        if (displayingSearchResults && visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
            if (searchResultDelegate != null) {
                searchResultDelegate.didScrollToBottom();
            }
        }
    }

    @Override
    public void onEventMainThread(Boolean updated) {
        if (updated) {
            if (adapter.isEmpty()) {
                completedFirstUpdate = true;
                adapter.notifyDataSetChanged();
            } else {
                // The first non-empty update records the starting segment, so its sizeDelta is 0.
                if (storedFirstThreadSegment == -1) {
                    storedFirstThreadSegment = adapter.getItem(0).getThreadSegment();
                }
                // The delta is positive when the first item now has a lower segment than before.
                // For example, stored 10 and now 7 gives 3.
                long sizeDelta = storedFirstThreadSegment - adapter.getItem(0).getThreadSegment();
                // remember position and view Y offset
                int index = getFirstVisiblePosition();
                View topView = getChildAt(0);
                int offset = topView != null ? topView.getTop() : 0;
                adapter.notifyDataSetChanged();

                if (searchResultMessageId != null && displayingSearchResults && collection.messageCount() > 0) {
                    // Only the first update after a hit id is set takes this branch, because the
                    // id is cleared below. Later updates use the position-keeping branch.
                    final String hitId = searchResultMessageId;
                    // Posted so the selection runs after the layout triggered by
                    // notifyDataSetChanged; the hit's row is looked up then, among the rows shown.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // If no message matches, the selection falls back to row 0. If several
                            // messages match, the last one wins.
                            int hitPosition = 0;
                            for (int i = 0; i < collection.messageCount(); i++) {
                                if (collection.messageForIndex(i).get_id().equals(hitId)) {
                                    hitPosition = i;
                                }
                            }
                            setSelection(hitPosition);
                        }
                    });
                    // Top-of-list reporting is held back for 700 ms so that the jump to the hit
                    // settles first.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            completedFirstUpdate = true;
                        }
                    }, 700);
                    searchResultMessageId = null;
                } else {
                    // Shifts the saved position by the delta and keeps the pixel offset. For
                    // example, index 2, delta 3 and offset -12 put row 5 at -12. A negative delta
                    // leaves the list where notifyDataSetChanged placed it.
                    if (sizeDelta >= 0) setSelectionFromTop((int)(index + sizeDelta), offset);
                    storedFirstThreadSegment = adapter.getItem(0).getThreadSegment();
                }
            }
        }
    }

    public interface SearchResultDelegate {
        void didScrollToBottom();
    }

    public void setFooter(QueryState queryState) {
        // The spinner shows only while querying, and every other state hides it.
        switch (queryState) {
            case Querying:
                footerSpinner.setVisibility(VISIBLE);
                break;
            default:
                footerSpinner.setVisibility(GONE);
                break;
        }
    }
}
