/*
 * Searches users on the server by a typed term and stores each returned user in Realm. It collects
 * them, without duplicates and without the signed-in account's own user, into one shared list that
 * is handed to a callback. A reply is dropped when a newer term has been searched or cancelSearch
 * was called after the search began. Errors reach the callback as a message with a null list.
 */
package com.syvavia.Collections;

import android.util.Log;

import com.syvavia.App.AppManager;
import com.syvavia.Models.Account;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Stream.JSONStream;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UserSearchResults {
    /**
     * The same list instance is passed to every callback, so a later search clears and refills
     * lists that callers still hold.
     */
    private ArrayList<UserDB> users;

    private static final String TAG = "USER_SEARCH_RESULT";
    Realm realm;
    private volatile String latestSearchTerm;
    private boolean cancelSearch;

    public UserSearchResults(Realm realm) {
        cancelSearch = false;
        users = new ArrayList<>();
        this.realm = realm;
    }

    public void cancelSearch(){
        cancelSearch = true;
    }

    /**
     * Compares users by server id, not by object identity.
     */
    public boolean userIsNotMe(UserDB me, UserDB userDB){
        return !me.get_id().equals(userDB.get_id());
    }

    /**
     * latestSearchTerm records the newest term, so replies to older terms are dropped.
     */
    public void search(final String passedSearchTerm, final UserSearchResultCallback callback) {
        cancelSearch = false;
        latestSearchTerm = passedSearchTerm;
        String sanitizedSearchTerm = passedSearchTerm.replace("'", "'");
        final String[] searchTermArray = sanitizedSearchTerm.split(" ");

        // Cleared at once, before the reply arrives, so earlier results vanish while the new
        // search runs.
        users.clear();

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("search.users", new Object[]{latestSearchTerm}, new JSONStream.StandardRpcCallback() {

            @Override
            public void error(String errorMessage) {
                // The error path ignores latestSearchTerm and cancelSearch, so errors from stale
                // searches still reach the callback.
                callback.onResult(errorMessage, null);
            }
            @Override
            public void result(Object result) {
                if (!(result instanceof JSONArray)) {
                    Log.e(TAG, "Error with type of Results: " + result.getClass().toString());
                } else {
                    if (!latestSearchTerm.equals(passedSearchTerm) || cancelSearch) return;
                    final JSONArray resultArray = (JSONArray)result;
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(final Realm realm) {
                            // The account's own user is read inside the transaction, so it is
                            // excluded from the results.
                            final UserDB me = Account.getAccount(realm).db.getUser();
                            for (int i = 0; i < resultArray.length(); i++) {
                                final UserDB userDB = User.createOrUpdate(realm, resultArray.optJSONObject(i)).db;
                                boolean userIsNotMe = userIsNotMe(me, userDB);
                                if(!users.contains(userDB) && userIsNotMe) {
                                    users.add(userDB);
                                }
                            }
                        }
                    });
                    // An empty error string together with the list signals success.
                    callback.onResult("", users);
                }
            }
        });
    }

    public abstract static class UserSearchResultCallback {
        public abstract void onResult(String error, List<UserDB> users);
    }
}
