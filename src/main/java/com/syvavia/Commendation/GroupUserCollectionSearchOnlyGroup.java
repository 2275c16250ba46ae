/*
 * Keeps a list of a group's members, excluding the signed-in account, in the order the list is
 * shown. setupAndLoadInitialDataForGroup must run first. It opens the Realm, stores the group,
 * fills users from the cached members, registers for session-connected events and fetches the
 * members over RPC. queryForData replaces the group's stored members with the server's answer,
 * sorted by email, then rebuilds users. search narrows users by the query text, and cleanUp
 * unregisters and closes the Realm opened at setup.
 */
package com.syvavia.Commendation;

import android.text.TextUtils;
import android.util.Log;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Models.Account;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Stream.JSONStream;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupUserCollectionSearchOnlyGroup extends GroupUserCollection {

    private static final String TAG = GroupUserCollectionSearchOnlyGroup.class.getSimpleName();

    /**
     * Opened in setup and closed in cleanUp. search uses it to look up the account.
     */
    Realm realm;
    /**
     * Null until the first fill, and userCount and userForIndex treat null as empty. Setup and
     * refresh store a Realm query result here; a text search stores a sorted ArrayList copy.
     */
    List<UserDB> users;

    /**
     * With an empty query, every member except the account is listed, and only if the group has
     * members. Otherwise users and the delegate are left alone. With text, the words are matched
     * case-insensitively against firstname, lastname, email and position. The result is sorted by
     * email.
     */
    public void search(String query) {
        String accountId = Account.getAccount(realm).db.getUser().get_id();
        // Every path starts from this query, so the signed-in account never appears in the
        // results.
        RealmQuery<UserDB> userQuery = groupDB.getUsers().where().notEqualTo("_id", accountId);

        if (TextUtils.isEmpty(query)) {
            if (groupDB.getUsers().size() > 0) {
                users = userQuery.findAll();
                if (delegate != null) {
                    delegate.refreshData();
                }
            }
        } else {

            String searchString = query.replace("'", "'");
            // Example: "ann smith" gives the words "ann" and "smith". A user matches when "ann"
            // appears in one of the four fields and "smith" appears in one, not necessarily the
            // same field.
            String[] searchStrings = searchString.split(" ");

            // Zero when the query is only spaces, e.g. "  ".split(" ") is empty. userQuery then keeps
            // just the account exclusion.
            if (searchStrings.length > 0) {
                // The outer group wraps the per-word groups, which Realm joins with AND because no
                // or() sits between them.
                userQuery.beginGroup();

                for (String string : searchStrings) {
                    // Each word is its own group, so a user must match every word in any field.
                    userQuery.beginGroup().contains("firstname", string, Case.INSENSITIVE).or()
                            .contains("lastname", string, Case.INSENSITIVE).or()
                            .contains("email", string, Case.INSENSITIVE).or()
                            .contains("position", string, Case.INSENSITIVE).endGroup();
                }

                userQuery.endGroup();
            }

            // Copied into an ArrayList so the result is a fixed list in ascending email order.
            users = new ArrayList<>(userQuery.findAllSorted("email", Sort.ASCENDING));

            if (delegate != null) {
                delegate.refreshData();
            }
        }
    }

    @Override
    public void setupAndLoadInitialDataForGroup(GroupDB group) {
        // Setup is where the Realm is opened, so search and cleanUp are only usable after this
        // call.
        realm = RealmLogger.getRealmInstance();
        groupDB = group;

        // Members cached from an earlier fetch are shown at once, before the network answer
        // arrives.
        if (groupDB.getUsers().size() > 0) {
            users = groupDB.getUsers().where().notEqualTo("_id", Account.getAccount(realm).db.getUser().get_id()).findAll();
            if (delegate != null) {
                delegate.refreshData();
            }
        }

        // Registering here means each session reconnect calls queryForData again through
        // onEventMainThread.
        SessionConnectedEventBus.getInstance().register(this);

        queryForData();
    }

    @Override
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent e) {
        queryForData();
    }

    @Override
    public void queryForData() {

        if (queryStateDelegate != null) {
            // Set to Querying before the request; the error path and the result path both set it
            // back to NotQuerying.
            queryStateDelegate.setQueryState(QueryState.Querying);
        }

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.getUsers", new Object[]{groupDB.get_id()}, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String description) {
                Log.e(TAG, "Error querying for group users: " + description);

                if (queryStateDelegate != null) {
                    queryStateDelegate.setQueryState(QueryState.NotQuerying);
                }
            }

            @Override
            public void result(Object result) {
                if (queryStateDelegate != null) {
                    queryStateDelegate.setQueryState(QueryState.NotQuerying);
                }

                if (result instanceof JSONArray) {
                    JSONArray arr = (JSONArray) result;

                    // An empty answer returns early, so the stored member list, the count and
                    // users keep their previous values.
                    if (arr.length() == 0) {
                        return;
                    }

                    // Writes go through a separate Realm instance, which is closed at the end of
                    // this callback.
                    Realm realm = RealmLogger.getRealmInstance();
                    ArrayList<UserDB> usersToAdd = new ArrayList<>(arr.length());

                    realm.beginTransaction();

                    // On a JSONException the loop stops. Users parsed before the bad entry are
                    // still saved, and the ones after it are dropped.
                    try {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = (JSONObject) arr.get(i);
                            User user = User.createOrUpdate(realm, object);

                            usersToAdd.add(user.db);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "error handling json user results " + e);
                    }

                    // Sorted by email so the stored member order matches the order a text search
                    // produces.
                    Collections.sort(usersToAdd, new Comparator<UserDB>() {
                        @Override
                        public int compare(UserDB lhs, UserDB rhs) {
                            return lhs.getEmail().compareTo(rhs.getEmail());
                        }
                    });

                    RealmList<UserDB> users = groupDB.getUsers();
                    // Clearing and refilling inside the transaction replaces the membership with
                    // the server's list. The user count then includes the account, which users
                    // leaves out.
                    users.clear();
                    users.addAll(usersToAdd);
                    groupDB.setUserCount(usersToAdd.size());

                    realm.commitTransaction();

                    if (delegate != null) {
                        // users is rebuilt with the account left out, as in setup, but only when a
                        // delegate is set.
                        GroupUserCollectionSearchOnlyGroup.this.users = groupDB.getUsers().where().notEqualTo("_id", Account.getAccount(realm).db.getUser().get_id()).findAll();
                        delegate.refreshData();
                    }

                    RealmLogger.closeRealm(realm);
                }
            }
        });
    }

    @Override
    public void cleanUp() {
        SessionConnectedEventBus.getInstance().unregister(this);
        RealmLogger.closeRealm(realm);
    }

    @Override
    public int userCount() {
        // Null-safe, so the list reports zero users before the first fill.
        return users == null ? 0 : users.size();
    }

    @Override
    public UserDB userForIndex(int index) {
        return users == null ? null : users.get(index);
    }
}
