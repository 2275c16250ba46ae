/*
 * Keeps a live Realm list of groups sorted by lastActivity, newest first, and brings it up to date
 * from the server. It shows either public groups or home groups, depending on publicGroups.
 * setupAndLoadInitialData must run first: it stores the Realm, adds a change listener that calls
 * the delegate's refreshData, builds the query, registers for session-connected events and starts
 * a fetch. Server results are only written into Realm, and that write fires the change listener,
 * which makes the UI refresh. Fetch progress is reported through queryStateDelegate. cleanUp
 * removes the listener, unregisters, and sets cleanedUp so that later callbacks skip their work.
 */
package com.syvavia.Collections;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.QueryState;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Stream.JSONStream;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCollection {
    private static final String TAG = GroupCollection.class.getSimpleName();

    private Realm realm;
    private RealmChangeListener realmChangeListener;
    private RealmResults<GroupDB> groups;
    /**
     * Set only by cleanUp, and checked when an RPC callback arrives, so a response after cleanup
     * is not written and does not report Failed.
     */
    private boolean cleanedUp;

    /**
     * Picks both the Realm query and the RPC to call, so it has to be set before
     * setupAndLoadInitialData, which builds the query once.
     */
    public boolean publicGroups;

    private GroupCollectionDelegate delegate;
    private GroupCollectionQueryStateDelegate queryStateDelegate;

    public interface GroupCollectionQueryStateDelegate {
        void setQueryState(QueryState state);
    }

    public interface GroupCollectionDelegate {
        void refreshData();
    }

    /**
     * Must follow setupAndLoadInitialData, because it removes the listener stored there and
     * unregisters the event-bus subscription made there.
     */
    public void cleanUp(){
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
        SessionConnectedEventBus.getInstance().unregister(this);
        cleanedUp = true;
    }

    public void setupAndLoadInitialData(Realm realm){
        this.realm = realm;

        // A Realm-level listener fires after any commit to this Realm, not only after group
        // changes, so refreshData may be called more often than the groups change.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                if (delegate != null) {
                    delegate.refreshData();
                }
            }
        };
        realm.addChangeListener(realmChangeListener);

        if (publicGroups) {
            groups = realm.where(GroupDB.class).equalTo("groupType", GroupType.Public)
                    .notEqualTo("isArchived", true).findAllSorted("lastActivity", Sort.DESCENDING);
        }
        else {
            groups = queryHomeGroup().findAllSorted("lastActivity", Sort.DESCENDING);
        }

        // Cached rows are shown at once. If there are none, the first refresh comes from the
        // change listener after the server data is written.
        if (groups.size() > 0 && delegate != null) {
            delegate.refreshData();
        }

        // Registering before the first fetch means a session reconnect that arrives later also
        // triggers a refetch.
        SessionConnectedEventBus.getInstance().register(this);
        getGroups();
    }

    /**
     * Matches a type equal to Private or to any value in HOME_GROUPS, then leaves out archived
     * groups. For example, two values in HOME_GROUPS give three allowed types inside one bracketed
     * OR.
     */
    private RealmQuery<GroupDB> queryHomeGroup(){
        RealmQuery<GroupDB> query = realm.where(GroupDB.class).beginGroup()
                .equalTo("groupType", GroupType.Private);
        for (int groupType : GroupType.HOME_GROUPS){
            query = query.or().equalTo("groupType", groupType);
        }
        query = query.endGroup();
        return query.notEqualTo("isArchived", true);
    }

    public int groupCount(){
        // Returns 0 before setupAndLoadInitialData has run the query.
        return groups == null ? 0 : groups.size();
    }

    public GroupDB groupForIndex(int row){
        // Returns null before setup. After setup, row must be between 0 and groupCount() minus 1.
        return groups == null ? null : groups.get(row);
    }

    /**
     * Runs when the session connects again and fetches the current kind of groups.
     */
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent event) {
        getGroups();
    }

    public void getGroups() {
        if (publicGroups) {
            getAllPublicGroups();
        }
        else {
            getAllGroups();
        }
    }

    /**
     * Brings local home groups in line with the server's list: every returned group is created or
     * updated and un-archived, and local Private or Announcement groups missing from the response
     * are archived.
     */
    private void getAllGroups() {
        if (queryStateDelegate != null) {
            queryStateDelegate.setQueryState(QueryState.Querying);
        }

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.getAllHome", new Object[0], new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                if (!cleanedUp && result instanceof JSONArray) {
                    final JSONArray finalResult = (JSONArray) result;

                    Thread backgroundThread = new Thread() {
                        @Override
                        public void run() {
                            Realm backgroundThreadRealm = RealmLogger.getRealmInstance();

                            // Local Private and Announcement groups that are not archived are the
                            // candidates for archiving before the server data is applied.
                            RealmResults<GroupDB> groupDBs = backgroundThreadRealm.where(GroupDB.class).beginGroup()
                                    .equalTo("groupType", GroupType.Private)
                                    .or().equalTo("groupType", GroupType.Announcement)
                                    .endGroup().notEqualTo("isArchived", true).findAll();
                            // The live results are copied into a plain list so that entries can be
                            // removed as the server confirms them.
                            final ArrayList<GroupDB> extraGroupDBs = new ArrayList<GroupDB>(groupDBs.size());
                            for (int i = 0; i < groupDBs.size(); i++) {
                                extraGroupDBs.add(groupDBs.get(i));
                            }
                            backgroundThreadRealm.executeTransaction(
                                    new Realm.Transaction() {
                                        public void execute(Realm realm) {
                                            for (int i = 0; i < finalResult.length(); i++) {
                                                JSONObject result = finalResult.optJSONObject(i);
                                                if (result != null) {
                                                    Group group = Group.createOrUpdate(realm, result);
                                                    // Each group the server returns is taken off the
                                                    // candidate list, so only local groups absent from
                                                    // the response are left.
                                                    extraGroupDBs.remove(group.db);
                                                }
                                            }
                                        }
                                    });
                            // Un-archive every group returned by the server
                            backgroundThreadRealm.executeTransaction(
                                    new Realm.Transaction() {
                                        public void execute(Realm realm) {
                                            for (int i = 0; i < finalResult.length(); i++) {
                                                JSONObject result = finalResult.optJSONObject(i);
                                                if (result != null) {
                                                    GroupDB group = Group.findById(realm, result.optString("_id"));
                                                    if (group != null) {
                                                        group.setArchived(false);
                                                    }
                                                }
                                            }
                                        }
                                    });
                            // For example, local groups A, B and C with a server response of A and
                            // C leave only B, which is archived here.
                            if (extraGroupDBs.size() > 0) {
                                backgroundThreadRealm.executeTransaction(
                                        new Realm.Transaction() {
                                            public void execute(Realm realm) {
                                                for (GroupDB group : extraGroupDBs) {
                                                    group.setArchived(true);
                                                }
                                            }
                                        });
                            }
                            RealmLogger.closeRealm(backgroundThreadRealm);

                            // Querying ends only after all three transactions have committed and
                            // the Realm is closed.
                            if (queryStateDelegate != null) {
                                queryStateDelegate.setQueryState(QueryState.NotQuerying);
                            }
                        }
                    };
                    backgroundThread.run();
                }
                else {
                    // A response that is not an array, or that arrives after cleanUp, still ends
                    // the querying state.
                    if (queryStateDelegate != null) {
                        queryStateDelegate.setQueryState(QueryState.NotQuerying);
                    }
                }
            }

            @Override
            public void error(String errorMessage) {
                // After cleanUp an error is not reported.
                if (!cleanedUp && queryStateDelegate != null){
                    queryStateDelegate.setQueryState(QueryState.Failed);
                }
            }
        });
    }

    /**
     * Static form of the home-group update that needs no instance. It reports no query state and
     * ignores errors, but archives and un-archives in the same way.
     */
    public static void getAllHomeGroups() {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.getAllHome", new Object[0], new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                if (result instanceof JSONArray) {
                    final JSONArray finalResult = (JSONArray) result;
                    Thread backgroundThread = new Thread() {
                        @Override
                        public void run() {
                            Realm backgroundThreadRealm = RealmLogger.getRealmInstance();

                            RealmResults<GroupDB> groupDBs = backgroundThreadRealm.where(GroupDB.class).beginGroup()
                                    .equalTo("groupType", GroupType.Private)
                                    .or().equalTo("groupType", GroupType.Announcement)
                                    .endGroup().notEqualTo("isArchived", true).findAll();
                            final ArrayList<GroupDB> extraGroupDBs = new ArrayList<>(groupDBs.size());
                            for (int i = 0; i < groupDBs.size(); i++)
                                extraGroupDBs.add(groupDBs.get(i));

                            backgroundThreadRealm.executeTransaction(
                                    new Realm.Transaction() {
                                        public void execute(Realm realm) {
                                            for (int i = 0; i < finalResult.length(); i++) {
                                                JSONObject result = finalResult.optJSONObject(i);
                                                if (result != null) {
                                                    Group group = Group.createOrUpdate(realm, result);
                                                    extraGroupDBs.remove(group.db);
                                                }
                                            }
                                        }
                                    });
                            // Un-archive every group returned by the server
                            backgroundThreadRealm.executeTransaction(
                                    new Realm.Transaction() {
                                        public void execute(Realm realm) {
                                            for (int i = 0; i < finalResult.length(); i++) {
                                                JSONObject result = finalResult.optJSONObject(i);
                                                if (result != null) {
                                                    GroupDB group = Group.findById(realm, result.optString("_id"));
                                                    if (group != null)
                                                        group.setArchived(false);
                                                }
                                            }
                                        }
                                    });
                            if (extraGroupDBs.size() > 0)
                                backgroundThreadRealm.executeTransaction(
                                        new Realm.Transaction() {
                                            public void execute(Realm realm) {
                                                for (GroupDB group : extraGroupDBs)
                                                    group.setArchived(true);
                                            }
                                        });
                            RealmLogger.closeRealm(backgroundThreadRealm);
                        }
                    };
                    backgroundThread.run();
                }
            }

            @Override
            public void error(String errorMessage) {
                return;
            }
        });
    }

    /**
     * Writes every public group the server returns, then passes that list to Group.retainAll
     * within the same transaction.
     */
    private void getAllPublicGroups() {
        if (queryStateDelegate != null && !cleanedUp) {
            queryStateDelegate.setQueryState(QueryState.Querying);
        }

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.getAllPublic", new Object[0], new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                if (!cleanedUp && result instanceof JSONArray) {

                    // Unlike the home path, NotQuerying is reported before the groups are written.
                    if (queryStateDelegate != null) {
                        queryStateDelegate.setQueryState(QueryState.NotQuerying);
                    }

                    final JSONArray finalResult = (JSONArray) result;

                    Thread backgroundThread = new Thread() {
                        @Override
                        public void run() {
                            Realm backgroundThreadRealm = RealmLogger.getRealmInstance();

                            backgroundThreadRealm.executeTransaction(
                                    new Realm.Transaction() {
                                        public void execute(Realm realm) {
                                            List<Group> groups = new ArrayList<>();
                                            for (int i = 0; i < finalResult.length(); i++) {
                                                JSONObject result = finalResult.optJSONObject(i);
                                                if (result != null) {
                                                    groups.add(Group.createOrUpdate(realm, result));
                                                }
                                            }
                                            Group.retainAll(realm, groups);
                                        }
                                    });
                            RealmLogger.closeRealm(backgroundThreadRealm);
                        }
                    };
                    backgroundThread.run();
                } else if (!cleanedUp && queryStateDelegate != null) {
                    queryStateDelegate.setQueryState(QueryState.NotQuerying);
                }
            }

            @Override
            public void error(String errorMessage) {
                if (!cleanedUp && queryStateDelegate != null){
                    queryStateDelegate.setQueryState(QueryState.Failed);
                }
            }
        });
    }

    /**
     * The delegate is read each time a change arrives, so setting it after setup still takes
     * effect.
     */
    public void setDelegate(GroupCollectionDelegate delegate){
        this.delegate = delegate;
    }

    /**
     * Read at callback time, so it can be replaced or cleared with null while a request is
     * running.
     */
    public void setQueryStateDelegate(GroupCollectionQueryStateDelegate delegate){
        queryStateDelegate = delegate;
    }
}
