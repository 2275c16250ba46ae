/*
 * Keeps the signed-in account's contact list in the local Realm store in step with the server, and
 * keeps two app-wide flags in shared preferences. Adding, removing and reloading each send an RPC
 * over the app stream. Only on a successful result do they open a Realm instance, change the
 * account's contacts inside a transaction and close the instance again; add and remove then report
 * to an optional callback. toggleContact reads the locally stored contact state to choose between
 * add and remove. tickLastShownInviteDialogTime records when the invite dialog was shown, and
 * shouldShowInviteDialog allows it again once more than sixty seconds have passed.
 */
package com.syvavia.People;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syvavia.App.AppManager;
import com.syvavia.App.Eko;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Account;
import com.syvavia.Models.AccountDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Utils.CallbackWithError;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsManager {

    private static final String TAG = "PEOPLE_VIEW_CONTROLLER";
    private static final String LAST_SHOWN_INVITE_DIALOG_TIME_KEY = "com.syvavia.eko.LAST_SHOWN_INVITE_DIALOG_TIME";
    private static final String NETWORK_HAS_NO_OTHER_USERS_KEY = "com.syvavia.eko.NETWORK_HAS_NO_OTHER_USERS_KEY";
    /**
     * An int in milliseconds, compared against the difference of two epoch-millisecond longs in
     * shouldShowInviteDialog.
     */
    private static final int ANNOY_USER_WITH_DIALOG_PERIOD = 60000; // ms -- 60s

    /**
     * Set while a user.getContacts request is in flight so that repeated loadAllContactsFromServer
     * calls don't start overlapping requests. It is cleared in both the result path and the error
     * path. volatile makes the flag's writes visible across threads.
     */
    private static volatile boolean queryingForFavorites = false;

    // Public interface -- accessible from all parts of the app

    public static void toggleContact(String userId, CallbackWithError callback) {
        Realm realm = RealmLogger.getRealmInstance();
        UserDB userDB = User.findById(realm, userId);

        if (userDB != null) {
            User user = new User(realm, userDB);

            if (user.isContact()) {
                removeContact(userId, callback);
            } else {
                addContact(userId, callback);
            }
        }

        RealmLogger.closeRealm(realm);
    }

    /**
     * Reads the list size from the given realm at each call. The adapters call it for every
     * position, so the count always reflects the store at that moment.
     */
    public static int contactsCount(Realm realm) {
        final AccountDB account = Account.getAccount(realm).db;
        return account.getContacts().size();
    }

    /**
     * The local list is changed only after the server accepts the request. The isContact check
     * inside the transaction keeps a user from being stored twice, for example when two add
     * requests both succeed.
     */
    public static void addContact(final String userId, final CallbackWithError callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.addContact", userId, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                Realm realm = RealmLogger.getRealmInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The user is looked up again with the transaction's own realm instead of
                        // reusing an object from the caller's instance, which was already closed.
                        UserDB userDB = User.findById(realm, userId);
                        User user = new User(realm, userDB);
                        if (!user.isContact()) {
                            AccountDB accountDB = Account.getAccount(realm).db;
                            RealmList<UserDB> contacts = accountDB.getContacts();
                            contacts.add(userDB);
                        }
                    }
                });

                RealmLogger.closeRealm(realm);

                // A null callback is allowed; the stored change still happens.
                if (callback != null) {
                    callback.run(true, null);
                }
            }

            @Override
            public void error(String error) {
                if (callback != null) {
                    callback.run(false, error);
                }
            }
        });
    }

    /**
     * Mirrors addContact: the server is asked first, and the account's contacts are edited only on
     * success.
     */
    public static void removeContact(final String userId, final CallbackWithError callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.removeContact", userId, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                Realm realm = RealmLogger.getRealmInstance();

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        UserDB userDB = User.findById(realm, userId);
                        User user = new User(realm, userDB);

                        if (user.isContact()) {
                            AccountDB accountDB = Account.getAccount(realm).db;

                            RealmList<UserDB> contacts = accountDB.getContacts();

                            for (int i = 0; i < contacts.size(); i++) {
                                UserDB contactUserDB = contacts.get(i);

                                // Entries are matched by _id rather than by object reference.
                                if (contactUserDB.get_id().equals(userDB.get_id())) {
                                    contacts.remove(i);
                                }
                            }
                        }
                    }
                });

                RealmLogger.closeRealm(realm);

                if (callback != null) {
                    callback.run(true, null);
                }
            }

            @Override
            public void error(String error) {
                if (callback != null) {
                    callback.run(false, error);
                }
            }
        });
    }

    /**
     * Reloads the whole contact list from the server and replaces the locally stored list with it.
     */
    public static void loadAllContactsFromServer() {
        if (queryingForFavorites) {
            return;
        }

        queryingForFavorites = true;

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.getContacts", null, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(final Object result) {
                // Cleared before the result is stored, so a new request can start while this
                // result is still being written.
                queryingForFavorites = false;

                final Realm realm = RealmLogger.getRealmInstance();

                // A result that isn't a JSONArray is ignored and leaves the local contacts
                // unchanged, though the realm is still closed.
                if (result instanceof JSONArray) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            final JSONArray results = (JSONArray) result;
                            // A non-empty list clears the "no other users" flag; an empty list
                            // leaves the flag as it was.
                            if (results.length() > 0) {
                                ContactsManager.setNetworkHasNoOtherUsers(false);
                            }
                            Log.v(TAG, "Processing " + results.length() + " contacts...");

                            // Build list of stored users from the returned objects
                            List<UserDB> userDBs = new ArrayList<UserDB>();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject jsonObject = results.optJSONObject(i);

                                if (jsonObject != null) {
                                    // Array entries that aren't JSON objects are skipped. Every
                                    // other entry is created or refreshed in the store before
                                    // being collected.
                                    userDBs.add(User.createOrUpdate(realm, jsonObject).db);
                                }
                            }

                            // Replace the account's contacts with the fetched users
                            Account.getAccount(realm).db.getContacts().clear();
                            Account.getAccount(realm).db.getContacts().addAll(userDBs);
                        }
                    });
                }

                RealmLogger.closeRealm(realm);
            }

            @Override
            public void error(String error) {
                queryingForFavorites = false;
            }
        });
    }

    public static void setNetworkHasNoOtherUsers(boolean value) {
        SharedPreferences preferences = Eko.applicationContext.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // commit writes synchronously before returning.
        editor.putBoolean(NETWORK_HAS_NO_OTHER_USERS_KEY, value).commit();
    }

    public static boolean getNetworkHasNoOtherUsers() {
        SharedPreferences preferences = Eko.applicationContext.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(NETWORK_HAS_NO_OTHER_USERS_KEY, false);
    }

    public static void tickLastShownInviteDialogTime() {
        SharedPreferences preferences = Eko.applicationContext.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Stores the current time in epoch milliseconds, which shouldShowInviteDialog later
        // compares against.
        editor.putLong(LAST_SHOWN_INVITE_DIALOG_TIME_KEY, new Date().getTime()).commit();
    }

    public static boolean shouldShowInviteDialog() {
        SharedPreferences preferences = Eko.applicationContext.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to 0 when the dialog was never ticked, so the first check is always true.
        long lastTime = preferences.getLong(LAST_SHOWN_INVITE_DIALOG_TIME_KEY, 0);
        // The comparison is strictly greater than. If the dialog was ticked at t, a check at
        // t+30000 gives false, t+60000 gives false and t+60001 gives true.
        boolean sufficientTimePassed = ((new Date().getTime() - lastTime) > ANNOY_USER_WITH_DIALOG_PERIOD);

        return sufficientTimePassed;
    }
}
