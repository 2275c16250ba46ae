package com.syvavia.Thread;

import android.content.Context;
import android.util.AttributeSet;

import com.syvavia.Group.GroupListView;

/**
 * The group's thread list without the cover header: archived threads only need the rows and the
 * load-state footer.
 */
public class ArchivedThreadListView extends GroupListView {

    public ArchivedThreadListView(Context context) {
        super(context);
    }

    public ArchivedThreadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArchivedThreadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        removeHeaderView(getHeader());
    }
}
