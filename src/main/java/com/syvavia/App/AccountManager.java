/*
 * Wraps the account-related RPC methods of the shared JSONStream and stores their results in
 * Realm: login, registration, password reset and update, code checks, profile update and logout.
 * Each call passes a method name and positional parameters to
 * rpcWithParametersAndStandardCallback, then turns its error/result callbacks into the caller's
 * callback; most calls go through handleSimpleRpcCall, which reports only success or the error
 * message. initialize must run first: until then getInstance returns null, and it also creates the
 * AccountDB row that setAccountUser, setNetwork and setCommendationTypes read through
 * Account.getAccount.
 */
package com.syvavia.App;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.syvavia.EventBus.NetworkDataChangedEventBus;
import com.syvavia.Models.Account;
import com.syvavia.Models.AccountDB;
import com.syvavia.Models.AppNavigationItemDB;
import com.syvavia.Models.CommendationTypeDB;
import com.syvavia.Models.Network;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.User;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.ColorFilters;
import com.syvavia.eko.Utils.DefaultPlaceholder;
import com.syvavia.suspension.SuspendedUser;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    private static final String RPC_LOGIN = "authenticate.login";
    private static final String RPC_REGISTER = "authenticate.register";
    private static final String RPC_SEND_PASSWORD_RESET = "authenticate.resetPassword";
    private static final String RPC_VERIFY_CODE = "authenticate.verify";
    private static final String RPC_RESEND_CODE = "authenticate.resendCode";
    private static final String RPC_UPDATE_PASSWORD = "user.updatePassword";
    private static final String RPC_UPDATE = "user.update";

    /**
     * Set only by initialize and never cleared in this class, so getInstance returns null until
     * initialize has run.
     */
    private static AccountManager _instance;

    /**
     * Can be called repeatedly: the singleton is created only on the first call, but the account
     * check runs every time, creating an empty AccountDB in a transaction whenever
     * Account.getAccount finds none.
     */
    public static void initialize(Realm realm) {
        if (_instance == null) {
            _instance = new AccountManager();
        }

        if (Account.getAccount(realm) == null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.createObject(AccountDB.class);
                }
            });
        }
    }

    public static AccountManager getInstance() {
        return _instance;
    }


    /* Authentication Management */

    public void loginWithUsernameAndPassword(String username, String password, String domain, final CallbackWithError callback) {
        // The login RPC receives these in this order: username, password, domain. handleLogin
        // processes the reply and reconnects the stream.
        String[] params = new String[]{ username, password, domain };
        handleLogin(RPC_LOGIN, params, callback);
    }

    public void updatePassword(String newPassword, String oldPassword, final CallbackWithError callback) {
        String[] params = new String[]{ newPassword, oldPassword };
        handleSimpleRpcCall(params, RPC_UPDATE_PASSWORD, callback);
    }

    /**
     * Unlike the other auth calls, this one reads flags from the reply: the opt getters give false
     * for a missing skipVerification or inNetwork and an empty string for a missing intentId. A
     * reply that is not a JSONObject produces no callback at all.
     */
    public void register(String email, String firstName, String lastName, String password, final CallbackWithErrorAndFlagIntentId callback) {
        String[] params = new String[] { email, firstName, lastName, password };
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(RPC_REGISTER, params, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                if (callback != null) {
                    callback.run(false, errorMessage, false, false, null);
                }
            }

            @Override
            public void result(Object result) {
                if (callback != null && result instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)result;
                    boolean skipVerification = jsonObject.optBoolean("skipVerification");
                    boolean inNetwork = jsonObject.optBoolean("inNetwork");
                    String intentId = jsonObject.optString("intentId");

                    callback.run(true, null, skipVerification, inNetwork, intentId);
                }
            }
        });
    }

    public void sendPasswordReset(String email, final CallbackWithError callback) {
        String[] params = new String[] { email };
        handleSimpleRpcCall(params, RPC_SEND_PASSWORD_RESET, callback);
    }

    /**
     * intentId is the value that register hands to its callback.
     */
    public void verifyCode(String intentId, String code, final CallbackWithError callback) {
        String[] params = new String[] { intentId, code };
        handleSimpleRpcCall(params, RPC_VERIFY_CODE, callback);
    }

    public void resendCode(String intentId, final CallbackWithError callback) {
        String[] params = new String[] { intentId };
        handleSimpleRpcCall(params, RPC_RESEND_CODE, callback);
    }


    /* RPC calls */

    private void handleSimpleRpcCall(String[] params, String rpcMethodName, final CallbackWithError callback) {
        // The RPC result is discarded: success is always reported as (true, null), whatever the
        // reply holds, and failure as (false, message). A null callback is allowed and makes the
        // call fire-and-forget, as markAllAsRead uses it.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(rpcMethodName, params, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                if (callback != null) {
                    callback.run(false, errorMessage);
                }
            }

            @Override
            public void result(Object result) {
                if (callback != null) {
                    callback.run(true, null);
                }
            }
        });
    }

    /**
     * Callback for register. The two flags and intentId carry data only when success is true; on
     * error they arrive as false, false and null.
     */
    public abstract static class CallbackWithErrorAndFlagIntentId {
        public abstract void run(boolean success, String error, boolean hasSkipVerification, boolean isInNetwork, String intentId);
    }

    /**
     * Stores the user-agreement text from the login reply in shared preferences, queues a
     * reconnect of the stream on the main looper, then reports success. Callers must pass a
     * non-null callback, because it is invoked here without a null check.
     */
    private void handleLogin(String rpcMethodName, String[] params, final CallbackWithError callback) {
        final JSONStream stream = AppManager.getInstance().stream;
        stream.rpcWithParametersAndStandardCallback(rpcMethodName, params, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                callback.run(false, errorMessage);
            }

            @Override
            public void result(Object result) {
                JSONObject o = (JSONObject) result;
                String userAgreement = o.optString("user_agreement");
                if (userAgreement != null) {
                    Eko.applicationContext.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("com.syvavia.eko.present_user_agreement", userAgreement).apply();
                }

                // Reconnect on the main thread so the session picks up the new login
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stream.disconnect();
                        stream.connectToServer();
                    }
                });
                // post only queues the Runnable, so this callback can run before the disconnect
                // and reconnect have taken place.
                callback.run(true, null);
            }
        });
    }


    /* Data Management */

    public void setAccountUser(JSONObject userJSON) {
        // Opens and closes its own Realm instance and runs two transactions: the first creates or
        // updates the user and makes sure the account row exists, and the second links that user
        // to the account.
        Realm realm = RealmLogger.getRealmInstance();
        realm.beginTransaction();

        User user = User.createOrUpdate(realm, userJSON);
        Account.createAccountIfNeeded(realm);

        realm.commitTransaction();

        realm.beginTransaction();

        AccountDB accountDB = Account.getAccount(realm).db;
        accountDB.setUser(user.db);

        // The timestamp is taken in milliseconds, inside the same transaction that links the user.
        SuspendedUser.lastUpdate().set(System.currentTimeMillis());

        realm.commitTransaction();
        RealmLogger.closeRealm(realm);
    }

    /**
     * The caller must already hold a write transaction on realm, because createObjectFromJson and
     * the setter both write. Nothing happens if there is no account or no network yet. Entries
     * that fail to parse are logged and skipped, so the stored list can be shorter than the array.
     * The new list replaces the network's previous list.
     */
    public void setCommendationTypes(Realm realm, JSONArray commendationTypes) {
        AccountDB accountDB = Account.getAccount(realm).db;
        if (accountDB != null && accountDB.getNetwork() != null) {
            RealmList<CommendationTypeDB> commendationTypeDBs = new RealmList<>();
            for (int i = 0; i < commendationTypes.length(); i++) {
                try {
                    JSONObject commendationType = commendationTypes.getJSONObject(i);
                    if (commendationType != null) {
                        commendationTypeDBs.add(realm.createObjectFromJson(CommendationTypeDB.class, commendationType));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            NetworkDB networkDB = accountDB.getNetwork();
            networkDB.setCommendationTypeDBs(commendationTypeDBs);
        }
    }

    /**
     * The caller must hold a write transaction on realm. When the network is linked, the
     * navigation-items event fires only if the item names differ from the previous list, and color
     * caches are reset only on a primary-color change.
     */
    public void setNetwork(Realm realm, JSONObject networkJSON) {
        AccountDB accountDB = Account.getAccount(realm).db;
        NetworkDB networkDB = accountDB == null ? null : accountDB.getNetwork();

        // The old items are copied before createOrUpdate, which refills the list of a network with
        // the same id in place, so the comparison is against the previous list.
        List<AppNavigationItemDB> oldAppItems = null;
        if (networkDB != null && networkDB.getAppNavigationItems() != null) {
            oldAppItems = new ArrayList<>(networkDB.getAppNavigationItems());
        }

        Network network = Network.createOrUpdate(realm, networkJSON);
        // Returning here leaves the network stored but unlinked, and skips both the event and the
        // color updates.
        if (accountDB == null || network.db == null) {
            return;
        }

        accountDB.setNetwork(network.db);

        List<AppNavigationItemDB> newAppItems = network.db.getAppNavigationItems();
        boolean areAppItemsSame = areAppItemsSame(oldAppItems, newAppItems);

        if (areAppItemsSame == false) {
            NetworkDataChangedEventBus.getInstance().notifyAppNavItemsChanged();
        }

        // CustomNetworkValues still holds the previous network's color at this point, so this
        // check must come before setValues overwrites it.
        if (CustomNetworkValues.PrimaryColor() != network.primaryColor()) {
            DefaultPlaceholder.resetPlaceholders();
            ColorFilters.resetColorFilters();
        }

        CustomNetworkValues.setValues(network);
    }

    /**
     * Compares item names position by position, so a reordering counts as a change. A null list on
     * either side counts as different, so storing a network with no previous list fires the event.
     * Example: old [Home, Chat] against new [Home, Chat] is the same; new [Chat, Home] differs at
     * index 0.
     */
    private boolean areAppItemsSame(List<AppNavigationItemDB> items, List<AppNavigationItemDB> theOtherItems) {
        if (items == null || theOtherItems == null) {
            return false;
        }

        if (items.size() != theOtherItems.size()) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            AppNavigationItemDB item = items.get(i);
            if (item.getName().equals(theOtherItems.get(i).getName()) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike the other calls, params is sent as a map. The reply is taken as the updated user JSON
     * and written to Realm before the callback runs, so the callback sees the new values.
     */
    public void updateUserWithJSON(HashMap<String, String> params, final CallbackWithError callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(RPC_UPDATE, params, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                if (callback != null) {
                    callback.run(false, errorMessage);
                }
            }

            @Override
            public void result(final Object result) {
                Realm realm = RealmLogger.getRealmInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        User.createOrUpdate(realm, (JSONObject)result);
                    }
                });

                if (callback != null) {
                    callback.run(true, null);
                }
                RealmLogger.closeRealm(realm);
            }
        });
    }


    /**
     * Because RealmResults is live, a thread whose count becomes 0 can drop out of the results
     * while the index loop advances, so other threads get skipped. Example: with [A, B], clearing
     * A leaves [B] and i=1 ends the loop with B untouched. The outer loop therefore re-queries
     * until no thread remains.
     */
    public void markAllAsRead() {
        Realm realm = RealmLogger.getRealmInstance();
        RealmResults<ThreadDB> unreadThreads = realm.where(ThreadDB.class).greaterThan("unreadCount", 0).findAll();
        while (unreadThreads.size() != 0) {
            realm.beginTransaction();

            for (int i = 0; i < unreadThreads.size(); i++) {
                ThreadDB thread = unreadThreads.get(i);
                thread.setUnreadCount(0);
            }

            realm.commitTransaction();
            unreadThreads = realm.where(ThreadDB.class).greaterThan("unreadCount", 0).findAll();
        }
        RealmLogger.closeRealm(realm);

        // The server-side clear is sent with no callback, so its result is ignored.
        handleSimpleRpcCall(null, "user.clearAllNotifications", null);
    }

    /**
     * Local data is reset first, then the pending-registration keys are removed, then the logout
     * RPC is sent with a callback that ignores the outcome.
     */
    public void logout(Context context) {
        AppManager.getInstance().resetAppData();

        SharedPreferences pref = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// The register email is removed only together with the intent id, so an email stored
		// without that key stays.
		if (pref.contains("com.syvavia.eko.ZYGOTE_INTENT_ID")) {
			pref.edit()
            .remove("com.syvavia.eko.ZYGOTE_INTENT_ID")
            .remove("com.syvavia.eko.REGISTER_EMAIL")
            .apply();
		}

        handleSimpleRpcCall(null, "authenticate.logout", new CallbackWithError() {
            @Override
            public void run(boolean success, String reason) {

            }
        });
    }

}
