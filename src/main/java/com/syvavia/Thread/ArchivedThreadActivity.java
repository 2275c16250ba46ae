/*
 * Lists the archived threads of one group, whose id comes from the launch intent. onCreate binds
 * the views, opens a Realm owned by this activity, builds the archived-thread collection and an
 * adapter over it, wires the list delegate and context menu, subscribes to query-state events and
 * then starts the first load. Query states drive the empty-state text and list footer. A long
 * press on a non-discussion thread offers unarchive or delete, and delete first asks for
 * confirmation. onDestroy releases the adapter and collection before closing the Realm.
 */
package com.syvavia.Thread;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.ArchivedThreadCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Group.GroupListView;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ConfirmDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.OpenArchivedThreadIntent;
import com.syvavia.eko.intent.OpenThreadIntent;

import io.realm.Realm;

public class ArchivedThreadActivity extends BaseActivity {
    @Bind(R.id.listView)
    ArchivedThreadListView mListView;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.no_archived_topics_textview)
    TextView mEmptyTextView;

    /**
     * Opened in onCreate and closed in onDestroy; the adapter and collection both work on this
     * instance.
     */
    private Realm mRealm;

    private ArchivedThreadAdapter mAdapter;

    private ArchivedThreadCollection mThreadCollection;

    /**
     * Only scrolling, avatar, image and thread clicks act on this screen; the cover, members and
     * media callbacks are empty.
     */
    private final GroupListView.GroupActivityDelegate mDelegate = new GroupListView.GroupActivityDelegate() {
        @Override
        public void didScrollListToBottom() {
            // Reaching the bottom of the list pages in more old threads of the group.
            mThreadCollection.loadMoreOldThreads();
        }

        @Override
        public void didClickAvatar(String uid) {
            UserProfileActivity.startInstance(ArchivedThreadActivity.this, uid);
        }

        @Override
        public void didClickImage(String mid) {
            // An empty id is ignored; otherwise the message is read from the Realm only to learn
            // which thread it belongs to.
            if (!TextUtils.isEmpty(mid)) {
                MessageDB messageDB = Message.findById(mRealm, mid);

                // open the thread at the clicked message
                Intent intent = new Intent(ArchivedThreadActivity.this, SearchThreadResultActivity.class);
                intent.putExtra("com.syvavia.eko.THREAD_ID", messageDB.getTid());
                intent.putExtra("com.syvavia.eko.MESSAGE_ID", mid);
                startActivity(intent);
            }
        }

        @Override
        public void didClickThread(String tid) {
            // Tapping a thread opens it in the regular thread screen by id.
            OpenThreadIntent intent = new OpenThreadIntent(ArchivedThreadActivity.this).withId(tid);
            startActivity(intent);
        }

        @Override
        public void didLoadCoverPhoto(@ColorInt int color) {
            // not used in this screen
        }

        @Override
        public void didClickTeamMembers() {
            // not used in this screen
        }

        @Override
        public void didClickTeamMedia() {
            // not used in this screen
        }
    };

    @SuppressWarnings("unused")
    public void onEventMainThread(QueryState state) {
        // Shows the empty text whenever the state is NoItems or the adapter has no rows, and
        // forces the footer to NoItems then; for example, any other state with an adapter count of
        // 0 still shows the empty text.
        if (state == QueryState.NoItems || mAdapter.getCount() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
            mListView.setFooter(QueryState.NoItems);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
            mListView.setFooter(state);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_thread);

        // Must run after setContentView and before any use of mListView, mToolbar or
        // mEmptyTextView, which are null until bound.
        ButterKnife.bind(this);

        String groupId = OpenArchivedThreadIntent.getGroupId(getIntent());

        mRealm = RealmLogger.getRealmInstance();
        mThreadCollection = new ArchivedThreadCollection(mRealm);
        mAdapter = new ArchivedThreadAdapter(this, mRealm, mThreadCollection);

        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mListView.setDelegate(mDelegate);
        mListView.setGroupViewAdapter(mAdapter);
        registerForContextMenu(mListView);

        // Registers before the first load so its query states reach onEventMainThread.
        mThreadCollection.queryStateEventBus.register(this);
        mThreadCollection.setupAndLoadInitialDataWithGroup(groupId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (android.R.id.home == id) {
            ret = true;
            onBackPressed();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Returns null when the menu info is not from an adapter view or the long-pressed row is not a
     * ThreadDB.
     */
    private ThreadDB getThreadAt(ContextMenu.ContextMenuInfo menuInfo) {
        ThreadDB ret = null;

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Object item = mListView.getItemAtPosition(adapterContextMenuInfo.position);
            if (item instanceof ThreadDB) {
                ret = (ThreadDB) item;
            }
        }

        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final ThreadDB threadDB = getThreadAt(menuInfo);

        if (threadDB != null && !"discussion".equals(threadDB.getType())) {
            // only threads that are not discussion groups can be unarchived or deleted
            menu.add(R.string.unarchive_topic, R.string.unarchive_topic, 0, R.string.unarchive_topic);
            menu.add(R.string.delete_topic, R.string.delete_topic, 1, R.string.delete_topic);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for the two items handled here and defers any other item to the superclass.
        boolean ret = true;

        int id = item.getItemId();

        if (R.string.unarchive_topic == id) {
            // Uses the item's own menu info, so the same long-pressed row is resolved again here.
            unarchiveThread(getThreadAt(item.getMenuInfo()));
        } else if (R.string.delete_topic == id) {
            deleteThread(getThreadAt(item.getMenuInfo()));
        } else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    private void unarchiveThread(final ThreadDB threadDB) {
        // Clears the archive flag on the thread by id.
        mThreadCollection.setArchiveState(threadDB.get_id(), false);
    }

    private void deleteThread(final ThreadDB threadDB) {
        // The thread is captured by the callback and deleted only if the user confirms.
        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback() {
            @Override
            public void run(boolean doConfirm) {
                if (doConfirm) {
                    mThreadCollection.deleteThread(threadDB.get_id());
                }
            }
        }, getString(R.string.deleting_a_topic), getString(R.string.delete));

        fragment.show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
    }

    @Override
    protected void onDestroy() {
        // Adapter and collection are released and the bus unregistered before the Realm they use
        // is closed last.
        super.onDestroy();
        mAdapter.cleanUp();
        mThreadCollection.queryStateEventBus.unregister(this);
        mThreadCollection.cleanUp();
        RealmLogger.closeRealm(mRealm);
    }
}
