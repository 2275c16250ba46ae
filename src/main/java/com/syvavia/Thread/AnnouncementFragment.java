/*
 * Shows the announcement group's thread as a message list inside a home tab. The host activity
 * supplies the Realm in onActivityCreated, and onStart depends on it. onStart looks up the
 * announcement thread, builds its controller, collection and adapter, wires them to the list,
 * subscribes to query-state events, starts the first load and adds a Realm listener that redraws
 * the read-by count. onStop cleans up those objects and removes the listener. Row taps open an
 * image viewer or a commendation detail dialog.
 */
package com.syvavia.Thread;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavia.App.Analytics;
import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.MessageCollection;
import com.syvavia.Commendation.CommendationDetailDialogFragment;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Home.RealmProvider;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.ImageViewerActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.WindowSize;

import io.realm.Realm;
import io.realm.RealmChangeListener;

/**
 * Acts as both the tab listener and the list's delegate; several of these callbacks are left empty
 * here.
 */
public class AnnouncementFragment extends Fragment implements HomeActivity.OnTabSelectedListener, ThreadListView.ThreadActivityDelegate {

    private static final String SCREEN_LABEL = "Announcements";
    private static final String TAG = AnnouncementFragment.class.getSimpleName();
    protected ThreadListView threadListView;
    protected String threadId;
    protected ThreadViewController threadViewController;
    protected MessageCollection collection;
    protected ThreadViewAdapter adapter;
    /**
     * Created in onCreateView, added to the Realm in onStart and removed in onStop, so it is only
     * attached while the fragment is started.
     */
    private RealmChangeListener realmChangeListener;
    private boolean stopped;
    protected Realm realm;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement, container, false);
        threadListView = (ThreadListView) view.findViewById(R.id.listView);
        threadListView.setThreadActivityDelegate(this);
        // Any change in the Realm re-reads the read-by count, so the count stays current while
        // messages sync.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                refreshReadCount();
            }
        };

        return view;
    }

    /**
     * Builds everything only when an announcement thread id exists; with a null id, collection,
     * adapter and controller stay null, onStop skips their cleanup and refreshReadCount does
     * nothing.
     */
    protected void initializeThreadCollectionAndAdapter() {
        threadId = AppManager.getInstance().getAnnouncmentGroupThreadId(realm);
        if (threadId != null) {
            threadViewController = new ThreadViewController(threadId, realm);
            collection = new MessageCollection(realm);
            adapter = new ThreadViewAdapter(getActivity(), collection);
            adapter.setCommendationHeight(WindowSize.getCommendationInThreadHeight(getActivity()));
            adapter.setRealm(realm);
            threadListView.setAdapter(adapter);
            threadListView.setCollection(collection);
            // Registers before the initial load so the first query states from that load reach
            // onEventMainThread and update the list header.
            collection.queryStateEventBus.register(this);
            collection.setupAndLoadInitialDataWithThread(threadId, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // realm is set only when the host implements RealmProvider; onStart and the click handlers
        // assume it was set here.
        if(getActivity() instanceof RealmProvider) {
            realm = ((RealmProvider)getActivity()).getRealm();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so each return from onStop builds a fresh collection in place of
        // the one cleaned up there.
        initializeThreadCollectionAndAdapter();
        realm.addChangeListener(realmChangeListener);
        stopped = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume as well, so the count is correct even when no Realm change fired
        // since the last start.
        refreshReadCount();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(QueryState state) {
        threadListView.setHeader(state);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        // The controller and list were wired together with the collection, so a non-null
        // collection means all three need cleanup.
        if (collection != null) {
            collection.cleanUp();
            threadListView.cleanUp();
            threadViewController.cleanUp();
        }
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
    }

    @Override
    public void onTabSelect() {

    }

    @Override
    public void didScrollToTop() {
        // Reaching the top of the list pages in older messages of the announcement thread.
        collection.loadOldMessages();
    }

    @Override
    public void didLongClickRow(int row) {

    }

    @Override
    public void didClickRow(int row) {
        // row is the list position.
        MessageDB messageDB = (MessageDB) threadListView.getItemAtPosition(row);
        if (!messageDB.isDeleted()) {
            Message message = new Message(realm, messageDB);
            int type = message.getType();
            if (type == Message.MESSAGE_TYPE_IMAGE) {
                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("com.syvavia.eko.THREAD_ID", threadId);
                // The message's data field is passed to the viewer as the image URL, with the
                // thread id alongside.
                intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_VIEWER_URL, messageDB.getData());
                startActivity(intent);
            } else if (type == Message.MESSAGE_TYPE_COMMENDATION){
                // For commendations the same data field is handed to the detail dialog, and the
                // selection is logged to analytics.
                CommendationDetailDialogFragment.startInstance(messageDB.getData(), getFragmentManager());
                Analytics.getInstance().sendEvent(getString(R.string.commendation_message_selected));
            }
        }
    }

    @Override
    public void didSingleTapUp() {

    }

    @Override
    public void didStartScrolling() {

    }

    @Override
    public void didClickUserAvatar(String uid) {
        UserProfileActivity.startInstance(getActivity(), uid);
    }

    @Override
    public void didResendMessage(String mid) {

    }

    /**
     * Looks the thread up by id and shows its read-by count; does nothing when there is no thread
     * id or no stored thread with that id.
     */
    public void refreshReadCount() {
        if (threadId != null) {
            ThreadDB threadDB = com.syvavia.Models.Thread.findById(realm, threadId);
            if (threadDB != null) {
                int readByCount = threadDB.getReadByCount();
                threadListView.displayReadCount(readByCount);
            }
        }
    }

}
