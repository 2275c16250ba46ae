package com.syvavia.Thread;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.Collections.MessageCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.MessageDB;
import com.syvavia.eko.R;

/**
 * The message list of a thread, oldest at the top. A header row shows a spinner while older
 * messages load; the footer shows the read count, who is typing, and a spinner for newer messages.
 * Taps, long presses, scrolling and avatar taps are forwarded to the ThreadActivityDelegate.
 * Positions given to the delegate are list positions, so the header row counts: getItemAtPosition
 * turns them back into messages.
 */
public class ThreadListView extends ListView implements ThreadViewAdapter.ThreadOptionsListener {

    protected ThreadActivityDelegate delegate;
    protected ThreadViewAdapter adapter;
    protected MessageCollection collection;
    /**
     * Reaching the top asks for older messages only once the first data has been laid out.
     */
    protected boolean completedFirstUpdate = false;
    protected View footerSpinner;

    private View headerSpinner;
    private TextView readCount;
    private TextView typeAlert;
    /**
     * Id of the oldest message shown after the last update, to keep the rows in place when older
     * messages are added above them.
     */
    private String storedFirstMessageId;
    private GestureDetector gestureDetector;

    public ThreadListView(Context context) {
        super(context);
    }

    public ThreadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThreadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View header = inflater.inflate(R.layout.header_thread, this, false);
        headerSpinner = header.findViewById(R.id.progressBar);
        View footer = inflater.inflate(R.layout.footer_thread, this, false);
        readCount = (TextView) footer.findViewById(R.id.readCount);
        typeAlert = (TextView) footer.findViewById(R.id.typeAlert);
        footerSpinner = footer.findViewById(R.id.progressBar);

        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate != null) {
                    delegate.didClickRow(position);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate != null) {
                    delegate.didLongClickRow(position);
                }
                return true;
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && delegate != null) {
                    delegate.didStartScrolling();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrollEvent(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (delegate != null) {
                    delegate.didSingleTapUp();
                }
                return false;
            }
        });
    }

    /**
     * The list's taps are seen here even when a row's view takes them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Position 0 is the header row: once it shows, older messages are asked for.
     */
    protected void onScrollEvent(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem == 0 && delegate != null && completedFirstUpdate) {
            delegate.didScrollToTop();
        }
    }

    /**
     * Posted by the collection whenever the shown messages change. The first update scrolls to
     * the newest message. Later ones keep the rows on screen in place when older messages were
     * added above; new messages at the bottom are followed by the transcript mode.
     */
    public void onEventMainThread(Boolean updated) {
        if (updated) {
            int index = getFirstVisiblePosition();
            View topView = getChildAt(0);
            int offset = topView != null ? topView.getTop() : 0;
            adapter.notifyDataSetChanged();

            if (!completedFirstUpdate) {
                scrollToEnd();
                post(new Runnable() {
                    @Override
                    public void run() {
                        completedFirstUpdate = true;
                    }
                });
            } else if (storedFirstMessageId != null) {
                int added = 0;
                for (int i = 0; i < collection.messageCount(); i++) {
                    MessageDB messageDB = collection.messageForIndex(i);
                    if (messageDB != null && storedFirstMessageId.equals(messageDB.get_id())) {
                        added = i;
                        break;
                    }
                }
                if (added > 0) {
                    setSelectionFromTop(index + added, offset);
                }
            }
            MessageDB first = collection.messageCount() > 0 ? collection.messageForIndex(0) : null;
            storedFirstMessageId = first != null ? first.get_id() : null;
        }
    }

    public void setThreadActivityDelegate(ThreadActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAdapter(ThreadViewAdapter adapter) {
        this.adapter = adapter;
        adapter.setAvatarClickListener(this);
        super.setAdapter(adapter);
    }

    public void setCollection(MessageCollection collection) {
        this.collection = collection;
        collection.itemsUpdated.register(this);
    }

    public void cleanUp() {
        if (collection != null) {
            collection.itemsUpdated.unregister(this);
        }
    }

    public void setHeader(QueryState queryState) {
        headerSpinner.setVisibility(queryState == QueryState.Querying ? VISIBLE : GONE);
    }

    public void displayReadCount(int readBy) {
        if (readBy > 0) {
            readCount.setText(getResources().getString(R.string.read_by_x, readBy));
            readCount.setVisibility(VISIBLE);
        } else {
            readCount.setVisibility(GONE);
        }
    }

    /**
     * typeCount people are typing; name is one of them.
     */
    public void displayTypeAlert(int typeCount, String name) {
        if (typeCount <= 0) {
            typeAlert.setVisibility(GONE);
        } else {
            typeAlert.setText(typeCount == 1
                    ? getResources().getString(R.string.x_is_typing, name)
                    : getResources().getString(R.string.x_people_are_typing, typeCount));
            typeAlert.setVisibility(VISIBLE);
        }
    }

    public void scrollToEnd() {
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getCount() - 1);
            }
        });
    }

    public void setIsKeyboardVisible(boolean visible) {
        if (visible) {
            scrollToEnd();
        }
    }

    @Override
    public void onAvatarClick(String uid) {
        if (delegate != null) {
            delegate.didClickUserAvatar(uid);
        }
    }

    @Override
    public void onMessageResend(String id) {
        if (delegate != null) {
            delegate.didResendMessage(id);
        }
    }

    @Override
    public void onMessageEdit(int clickedMessagePosition) {
        if (delegate != null) {
            delegate.didLongClickRow(clickedMessagePosition);
        }
    }

    public interface ThreadActivityDelegate {
        void didScrollToTop();

        void didClickRow(int row);

        void didLongClickRow(int row);

        void didSingleTapUp();

        void didStartScrolling();

        void didClickUserAvatar(String uid);

        void didResendMessage(String messageId);
    }
}
