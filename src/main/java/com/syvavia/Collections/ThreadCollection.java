/*
 * Keeps a paged, newest-first list of one group's threads backed by a live Realm query, and
 * fetches pages from the server. setupAndLoadInitialDataWithGroup must be called first: it builds
 * the query, registers a change listener that posts to itemsUpdated, and requests the first page.
 * loadMoreOldThreads widens the visible window and asks for the next page by offset.
 * handleServerData writes each page, and setLoadingThreads turns the loading flags into QueryState
 * events on queryStateEventBus. Archive and delete requests change the stored thread only after
 * the server agrees.
 */
package com.syvavia.Collections;

import android.os.Handler;
import android.os.Looper;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Stream.JSONStream;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ThreadCollection {

    private static final String TAG = ThreadCollection.class.getSimpleName();

    /**
     * Page size for each request and the starting size of the visible window.
     */
    private static final int recordsPerPage = 15;
    Realm realm;

    /**
     * A live query that Realm keeps current; threadCount caps what callers see to
     * recordsToDisplay.
     */
    RealmResults<ThreadDB> threads;
    /**
     * Number of rows exposed through threadCount; grows by one page when loadMoreOldThreads finds
     * it full.
     */
    private int recordsToDisplay = 0;
    private RealmChangeListener realmChangeListener;
    public EventBus itemsUpdated;
    public EventBus queryStateEventBus;
    private String groupId;

    /**
     * Set from each page reply when it holds fewer than a full page; once true, loadMoreOldThreads
     * does nothing.
     */
    private AtomicBoolean noMoreOldThreads = new AtomicBoolean(false);
    private AtomicBoolean noItems = new AtomicBoolean(false);
    /**
     * Guards loadMoreOldThreads so only one page request runs at a time.
     */
    private AtomicBoolean loadingThreads = new AtomicBoolean(false);

    /**
     * Read by the change listener and the background writer so neither posts after cleanUp.
     */
    private volatile boolean cleanedUp = false;

    /**
     * The Realm belongs to the caller: cleanUp removes the listener but does not close it.
     */
    public ThreadCollection(Realm realm) {
        this.realm = realm;
        itemsUpdated = new EventBus();
        queryStateEventBus = new EventBus();

        recordsToDisplay = recordsPerPage;
    }

    /**
     * Picks archived or active threads for both the local query and the server request; here it is
     * always false.
     */
    protected boolean isArchived() {
        return false;
    }

    public void cleanUp() {
        cleanedUp = true;
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
    }

    /**
     * Writes happen on a new thread with its own Realm instance, because Realm instances are
     * confined to the thread that opened them. Loading ends once the rows are written; an empty
     * array starts no thread and ends it at once.
     */
    public void handleServerData(final JSONArray data) {
        if (data.length() != 0) {
            Thread backgroundThread = new Thread() {
                @Override
                public void run() {
                    Realm backgroundThreadRealm = RealmLogger.getRealmInstance();
                    backgroundThreadRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (int i = 0; i < data.length(); i++) {
                                com.syvavia.Models.Thread.createOrUpdate(realm, data.optJSONObject(i));
                            }
                        }
                    });

                    if (!cleanedUp) {
                        // Posted as soon as the commit is done, from the background thread, unless
                        // cleanUp ran meanwhile.
                        itemsUpdated.post(true);
                    }

                    RealmLogger.closeRealm(backgroundThreadRealm);

                    // Loading ends on the main thread after this commit's change notification, so
                    // the bottom of the list asks for the next page only once these rows count.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingThreads(false);
                        }
                    });
                }

            };
            backgroundThread.start();
        } else {
            setLoadingThreads(false);
        }
    }

    public void setupAndLoadInitialDataWithGroup(String groupId) {
        this.groupId = groupId;

        // Fires on any change to this Realm, not only to threads, and each one reposts
        // itemsUpdated.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                if (!cleanedUp) {
                    itemsUpdated.post(true);
                }
            }
        };

        realm.addChangeListener(realmChangeListener);

        // Discussion threads and deleted threads are left out.
        threads = realm.where(ThreadDB.class)
                .equalTo("gid", groupId)
                .equalTo("archived", isArchived())
                .notEqualTo("type", "discussion")
                .notEqualTo("isDeleted", true)
                .findAllSorted("lastActivity", Sort.DESCENDING);

        // Rows already stored show at once, before the server answers.
        if (threads.size() > 0) {
            itemsUpdated.post(true);
        }

        JSONObject query = new JSONObject(new HashMap() {{
            put("gid", groupId);
        }});

        JSONObject options = new JSONObject(new HashMap() {{
            put("limit", recordsPerPage);
            put("archived", isArchived());
            put("sort", new JSONObject(new HashMap() {{
                put("lastActivity", -1);
            }}));
        }});

        // Querying is posted before the request so the list shows loading state during the round
        // trip.
        setLoadingThreads(true);

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("thread.query", new Object[]{query, options}, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                setLoadingThreads(false);
            }

            @Override
            public void result(Object result) {

                if (result instanceof JSONArray) {
                    JSONArray resultArray = (JSONArray) result;

                    // Set when the first reply holds exactly one row while the window is still one
                    // page.
                    noItems.set(resultArray.length() == 1 && recordsToDisplay == recordsPerPage);
                    // A reply of 9 rows, fewer than 15, marks the server as having no older
                    // threads.
                    noMoreOldThreads.set(resultArray.length() < recordsPerPage);

                    handleServerData(resultArray);
                }
            }
        });

    }

    public String getGroupId() {
        return groupId;
    }

    public void loadMoreOldThreads() {

        // Returns with no request when older threads are exhausted or a request is still running.
        if (noMoreOldThreads.get() || loadingThreads.get()) {
            return;
        }

        setLoadingThreads(true);

        JSONObject query = new JSONObject(new HashMap() {{
            put("gid", groupId);
        }});

        JSONObject options = new JSONObject(new HashMap() {{
            put("limit", recordsPerPage);
            // The offset is the window before it grows below: with a window of 15 the request
            // skips 15 rows, then the window becomes 30.
            put("skip", recordsToDisplay);
            put("archived", isArchived());
            put("sort", new JSONObject(new HashMap() {{
                put("lastActivity", -1);
            }}));
        }});

        // Grows the window when it is full, so the page asked for below can show. With 15 or 20
        // local rows and a window of 15 the window becomes 30; with 10 it stays.
        if (threadCount() == recordsToDisplay) {
            recordsToDisplay += recordsPerPage;

            // With 20 local rows and a new window of 30, 20 exceeds the old window of 15, so the 5
            // hidden rows are shown now rather than after the reply.
            if (threads.size() > recordsToDisplay - recordsPerPage) {
                itemsUpdated.post(true);
            }
        }

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("thread.query", new Object[]{query, options}, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                setLoadingThreads(false);
            }

            @Override
            public void result(Object result) {
                if (result instanceof JSONArray) {
                    JSONArray resultArray = (JSONArray) result;

                    // Here the check is on the visible count being zero rather than on the window
                    // size.
                    noItems.set(resultArray.length() == 1 && threadCount() == 0);
                    noMoreOldThreads.set(resultArray.length() < recordsPerPage);

                    handleServerData(resultArray);
                }
            }
        });
    }

    /**
     * Loading ends as soon as the server answers. The stored thread is then updated on a fresh
     * Realm instance. Because the list query filters on the archived flag, the change listener
     * sees the thread leave this list.
     */
    public void setArchiveState(final String threadId, final boolean archived) {

        setLoadingThreads(true);

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("thread.setArchiveState", new Object[]{threadId, archived}, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                setLoadingThreads(false);
            }

            @Override
            public void result(Object result) {
                setLoadingThreads(false);

                Realm realm = null;
                try {
                    realm = RealmLogger.getRealmInstance();
                    ThreadDB threadDB = com.syvavia.Models.Thread.findById(realm, threadId);
                    realm.beginTransaction();
                    threadDB.setArchived(archived);
                    realm.commitTransaction();

                } catch (Exception e) {
                    Timber.e(e, "");
                    if (realm != null && realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                } finally {
                    if (realm != null) {
                        RealmLogger.closeRealm(realm);
                    }
                }

            }
        });

    }

    /**
     * The index must be below threadCount; rows past the window are reachable here but not meant
     * to be shown.
     */
    public ThreadDB threadForIndex(int index) {
        return threads.get(index);
    }

    /**
     * With 40 matching rows and a window of 15 this gives 15; before setup, while threads is null,
     * it gives 0.
     */
    public int threadCount() {
        return threads == null ? 0 : Math.min(threads.size(), recordsToDisplay);
    }

    /**
     * True always posts Querying. False posts NoItems when both flags are set, NoMoreOldItems when
     * only noMoreOldThreads is set, and NotQuerying otherwise.
     */
    private void setLoadingThreads(boolean loadingThreads) {
        this.loadingThreads.set(loadingThreads);

        if (loadingThreads) {
            queryStateEventBus.post(QueryState.Querying);
        } else {
            if (noMoreOldThreads.get()) {
                if (noItems.get()) {
                    queryStateEventBus.post(QueryState.NoItems);
                } else {
                    queryStateEventBus.post(QueryState.NoMoreOldItems);
                }
            } else {
                queryStateEventBus.post(QueryState.NotQuerying);
            }
        }
    }

    public void deleteThread(final String threadId) {
        this.deleteThread(threadId, null);
    }

    /**
     * The callback gets result only after the local deleted flag is committed. A server error or a
     * failure in the local write both reach callback.error.
     */
    public void deleteThread(final String threadId, final JSONStream.StandardRpcCallback callback) {

        setLoadingThreads(true);

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("thread.delete", new Object[]{threadId}, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                setLoadingThreads(false);

                if (callback != null) {
                    callback.error(errorMessage);
                }
            }

            @Override
            public void result(Object result) {
                setLoadingThreads(false);

                Realm realm = null;
                try {
                    realm = RealmLogger.getRealmInstance();

                    ThreadDB threadDB = com.syvavia.Models.Thread.findById(realm, threadId);
                    realm.beginTransaction();
                    // Only flags the thread; the list query excludes deleted threads, so it drops
                    // out on the next change notification.
                    threadDB.setDeleted(true);
                    realm.commitTransaction();

                    if (callback != null) {
                        callback.result(result);
                    }

                } catch (Exception e) {
                    if (realm != null && realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }

                    if (callback != null) {
                        callback.error(e.getMessage());
                    }
                } finally {
                    if (realm != null) {
                        RealmLogger.closeRealm(realm);
                    }
                }
            }
        });
    }
}
