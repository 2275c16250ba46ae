/*
 * Keeps one group's member list in the local Realm store in step with the server and reports
 * changes to a delegate. setupAndLoadInitialDataForGroup binds a GroupDB, refreshes the delegate
 * if members are already stored, registers for session-connected events and runs the
 * "group.getUsers" query, which every later session connect repeats. A successful reply replaces
 * the stored members, sorted by email, and the stored count in one transaction. addUser and
 * removeUser change the stored list and count only after the server call succeeds, then report
 * through the callback and the delegate. The static leaveGroup and archiveGroup act for the
 * current account's user on any group and do not use instance state. Setup has to run before any
 * instance method that reads groupDB; cleanUp undoes the event registration.
 */
package com.syvavia.Collections;

import android.util.Log;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.QueryState;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Models.Account;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Utils.CallbackWithError;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupUserCollection {
    private static final String TAG = GroupUserCollection.class.getSimpleName();

    /**
     * The delegate is refreshed before the query so already stored members show at once; set the
     * delegate first or this first refresh is skipped.
     */
    public void setupAndLoadInitialDataForGroup(GroupDB groupDB) {
        this.groupDB = groupDB;
        if (this.groupDB.getUsers().size() > 0 && delegate != null) {
            delegate.refreshData();
        }
        SessionConnectedEventBus.getInstance().register(this);
        queryForData();
    }

    public void cleanUp() {
        SessionConnectedEventBus.getInstance().unregister(this);
    }

    /**
     * Runs for each session-connected event delivered while registered, so a reconnect re-fetches
     * the member list.
     */
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent event) {
        queryForData();
    }

    /**
     * The query state goes to Querying here and back to NotQuerying at the start of both the
     * result and error paths, before any data is handled.
     */
    public void queryForData() {
        if (queryStateDelegate != null) {
            queryStateDelegate.setQueryState(QueryState.Querying);
        }
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.getUsers", new Object[]{this.groupDB.get_id()}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                if (queryStateDelegate != null) {
                    queryStateDelegate.setQueryState(QueryState.NotQuerying);
                }
                if (result instanceof JSONArray) {
                    JSONArray jsonResult = (JSONArray) result;
                    // An empty reply, one that is not an array, or one with a member that fails
                    // to parse leaves the stored member list and count as they were.
                    if (jsonResult.length() != 0) {
                        // All users of one reply are written in a single transaction, so the list
                        // either changes completely or not at all.
                        Realm realm = RealmLogger.getRealmInstance();
                        ArrayList<UserDB> userDBs = new ArrayList<>(jsonResult.length());
                        realm.beginTransaction();
                        try {
                            for (int i = 0; i < jsonResult.length(); i++) {
                                User user = User.createOrUpdate(realm, (JSONObject) jsonResult.get(i));
                                userDBs.add(user.db);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "error handling json user results " + e);
                            realm.cancelTransaction();
                            RealmLogger.closeRealm(realm);
                            return;
                        }
                        // Members are stored in ascending email order, which is the order
                        // userForIndex exposes.
                        Collections.sort(userDBs, new Comparator<UserDB>() {
                            @Override
                            public int compare(UserDB lhs, UserDB rhs) {
                                return lhs.getEmail().compareTo(rhs.getEmail());
                            }
                        });

                        // The list is cleared and refilled rather than merged, and the count
                        // follows the reply size: a reply of 3 users sets the count to 3 whatever
                        // it was before.
                        RealmList<UserDB> realmList = groupDB.getUsers();
                        realmList.clear();
                        realmList.addAll(userDBs);
                        groupDB.setUserCount(userDBs.size());
                        realm.commitTransaction();
                        // The delegate is told only after the commit, so it reads the new list.
                        if (delegate != null)
                            delegate.refreshData();
                        RealmLogger.closeRealm(realm);
                    }
                }
            }

            @Override
            public void error(String errorMessage) {
                if (queryStateDelegate != null) {
                    queryStateDelegate.setQueryState(QueryState.NotQuerying);
                }
                Log.e(TAG, "Error querying for group users: " + errorMessage);
            }
        });
    }


    /**
     * Bound by setupAndLoadInitialDataForGroup; instance methods other than userCount and
     * userForIndex read it without a null check.
     */
    protected GroupDB groupDB;
    protected GroupUserCollectionDelegate delegate;
    protected GroupUserQueryStateDelegate queryStateDelegate;

    /**
     * Compares ids rather than object identity, so a different UserDB instance for the same user
     * still counts as a member; the cost is a scan of the whole list.
     */
    public boolean isMember(final UserDB user) {
        RealmList<UserDB> userDBs = groupDB.getUsers();
        for (int i = 0; i < userDBs.size(); i++) {
            if (userDBs.get(i).get_id().equals(user.get_id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The groupId goes to the server, but the local change is applied to the bound groupDB, not to
     * a group looked up by that id.
     */
    public void addUser(final String groupId, final UserDB user, final CallbackWithError callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.addUser", new Object[]{groupId, user.get_id()}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                Realm realm = RealmLogger.getRealmInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The new member goes in at position 0, not in email order; the next
                        // queryForData restores the sorted order. The count rises by one, for
                        // example 4 to 5.
                        groupDB.getUsers().add(0, user);
                        groupDB.setUserCount(groupDB.getUserCount() + 1);
                    }
                });
                RealmLogger.closeRealm(realm);
                if (callback != null) {
                    callback.run(true, null);
                }
                if (delegate != null)
                    delegate.refreshData();
            }

            @Override
            public void error(String errorMessage) {
                if (callback != null) {
                    callback.run(false, errorMessage);
                }
            }
        });
    }

    /**
     * Unlike addUser, the local change looks the group up by groupId inside the transaction,
     * lowers its count by one and drops list entries whose id matches the user.
     */
    public void removeUser(final String groupId, final UserDB user, final CallbackWithError callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.removeUser", new Object[]{groupId, user.get_id()}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                Realm realm = RealmLogger.getRealmInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        GroupDB groupDB = Group.findById(realm, groupId);
                        groupDB.setUserCount(groupDB.getUserCount() - 1);
                        RealmList<UserDB> users = groupDB.getUsers();
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).get_id().equals(user.get_id())) {
                                users.remove(i);
                            }
                        }
                    }
                });
                RealmLogger.closeRealm(realm);
                if (callback != null) {
                    callback.run(true, null);
                }
                if (delegate != null)
                    delegate.refreshData();
            }

            @Override
            public void error(String errorMessage) {
                Log.e(TAG, "GROUP REMOVE ERROR: " + errorMessage);
                if (callback != null) {
                    callback.run(false, errorMessage);
                }
            }
        });
    }

    /**
     * The user id comes from the account stored in the given realm, so this always removes the
     * current account's user; on success the whole group object is deleted locally.
     */
    public static void leaveGroup(Realm realm, GroupDB groupDB, final CallbackWithError callback) {
        final String groupId = groupDB.get_id();
        String userId = Account.getAccount(realm).db.getUser().get_id();
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.removeUser", new Object[]{groupId, userId}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                // A fresh realm instance is opened because the callback does not reuse the
                // caller's realm; it is closed only after the callback has run.
                Realm realm = RealmLogger.getRealmInstance();
                realm.removeAllChangeListeners();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        GroupDB groupDB = Group.findById(realm, groupId);
                        groupDB.removeFromRealm();
                    }
                });
                if (callback != null) {
                    callback.run(true, null);
                }
                RealmLogger.closeRealm(realm);
            }

            @Override
            public void error(String errorMessage) {
                Log.e(TAG, "GROUP REMOVE ERROR: " + errorMessage);
                if (callback != null) {
                    callback.run(false, errorMessage);
                }
            }
        });
    }

    /**
     * Sends the group id together with the current account's user id; on success the group stays
     * stored and is only flagged as archived.
     */
    public static void archiveGroup(Realm realm, GroupDB groupDB, final CallbackWithError callback) {
        final String groupId = groupDB.get_id();
        String userId = Account.getAccount(realm).db.getUser().get_id();
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.archive", new Object[]{groupId, userId}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                Realm realm = RealmLogger.getRealmInstance();
                // The group is looked up outside the transaction and changed inside it, since
                // Realm allows writes only within a transaction.
                final GroupDB groupDB = Group.findById(realm, groupId);
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        groupDB.setArchived(true);
                    }
                });
                if (callback != null) {
                    callback.run(true, null);
                }
                RealmLogger.closeRealm(realm);
            }

            @Override
            public void error(String errorMessage) {
                Log.e(TAG, "GROUP REMOVE ERROR: " + errorMessage);
                if (callback != null) {
                    callback.run(false, errorMessage);
                }
            }
        });
    }

    /**
     * refreshData is called after the stored member list of the bound group changes, or at setup
     * when members are already stored.
     */
    public interface GroupUserCollectionDelegate {
        public void refreshData();
    }

    /**
     * Receives Querying when a member query starts and NotQuerying when it ends, whether it
     * succeeded or failed.
     */
    public interface GroupUserQueryStateDelegate {
        public void setQueryState(QueryState queryState);
    }

    /**
     * Counts the entries of the stored list, not the group's stored userCount field; 0 before
     * setup.
     */
    public int userCount() {
        return (groupDB != null && groupDB.getUsers() != null) ? groupDB.getUsers().size() : 0;
    }

    /**
     * Positions follow the stored list order; returns null only when no group is bound or it has
     * no list.
     */
    public UserDB userForIndex(int index) {
        return (groupDB != null && groupDB.getUsers() != null) ? groupDB.getUsers().get(index) : null;
    }

    public void setDelegate(GroupUserCollectionDelegate delegate) {
        this.delegate = delegate;
    }

    public void setQueryStateDelegate(GroupUserQueryStateDelegate delegate) {
        this.queryStateDelegate = delegate;
    }


}
