/*
 * Adapts the group adapter for archived threads: items come straight from the thread collection by
 * index, and both the row count and the number of view types are one less than the base adapter's.
 * The view type of each row depends on how many image messages its thread has.
 */
package com.syvavia.Thread;

import android.content.Context;

import com.syvavia.Collections.ThreadCollection;
import com.syvavia.Group.GroupViewAdapter;
import com.syvavia.Models.ThreadDB;

import io.realm.Realm;

public class ArchivedThreadAdapter extends GroupViewAdapter {
    public ArchivedThreadAdapter(Context context, Realm realm, ThreadCollection threads) {
        super(context, threads);
        setRealm(realm);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Counts at most 10 image messages; for example, 3 images gives type 3, 1 image gives type
        // 2 and none gives type 0.
        int ret = 0;

        com.syvavia.Models.Thread thread = new com.syvavia.Models.Thread(realm, getItem(position));
        int numberOfImages = thread.imageMessageCountWithLimit(10);
        if (numberOfImages >= 2) {
            ret = 3;
        } else if (numberOfImages == 1) {
            ret = 2;
        }

        return ret;
    }

    @Override
    public int getCount() {
        return super.getCount() - 1;
    }

    @Override
    public ThreadDB getItem(int position) {
        return threads.threadForIndex(position);
    }
}
