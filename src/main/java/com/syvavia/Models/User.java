/*
 * Stores and reads users as Realm UserDB records, wrapping one record together with its Realm in a
 * User so display names and account checks can be computed. Server data arrives either as an
 * org.json JSONObject, which overwrites every mapped field, or as a Jackson JsonNode, which writes
 * only the keys it contains. Both createOrUpdate variants write to Realm, so they must run inside
 * a write transaction, as queryForUpdate opens around its call. The instance checks compare ids
 * against the Account loaded from the same Realm, and the two RPC methods report back through
 * callbacks that may be null.
 */
package com.syvavia.Models;

import android.text.TextUtils;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Utils.CallbackWithError;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;

public class User {
    private static String TAG = "USER_MODEL";
    public UserDB db;
    private Realm realm;

    public User(Realm realm, UserDB db) {
        this.db = db;
        this.realm = realm;
    }

    /**
     * Looks up by the "_id" field and returns the first match, or null when no stored user has
     * that id.
     */
    public static UserDB findById(Realm realm, String userId) {
        return realm.where(UserDB.class).equalTo("_id", userId).findFirst();
    }

    /**
     * Reuses the stored record for this id, or builds a new one from the JSON, and then always
     * runs update so both paths end with the same field values.
     */
    public static User createOrUpdate(Realm realm, JSONObject jsonObject) {
        UserDB user = realm.where(UserDB.class).equalTo("_id", jsonObject.optString("_id")).findFirst();
        if (user == null) {
            user = realm.createObjectFromJson(UserDB.class, jsonObject);
        }
        update(user, jsonObject);
        return new User(realm, user);
    }

    /**
     * Every listed field is overwritten, so a key missing from the JSON resets that field to the
     * opt* default instead of keeping the stored value.
     */
    private static void update(UserDB user, JSONObject jsonObject) {
        user.setAbout(jsonObject.optString("about"));
        user.setAvatar(jsonObject.optString("avatar"));
        user.setCoverPhoto(jsonObject.optString("coverPhoto"));
        user.setEmail(jsonObject.optString("email"));
        user.setFirstname(jsonObject.optString("firstname"));
        user.setLastname(jsonObject.optString("lastname"));
        user.setLastActivity(jsonObject.optLong("lastActivity"));
        user.setGoal(jsonObject.optString("goal"));
        user.setPosition(jsonObject.optString("position"));
        user.setStatus(jsonObject.optString("status"));
        user.setMood_sticker(jsonObject.optString("mood_sticker"));
        // Prefers "network_admin" and falls back to "isNetworkAdmin" only when the first key is
        // absent; for example {"isNetworkAdmin": true} stores true.
        user.setNetworkAdmin(jsonObject.optBoolean("network_admin", jsonObject.optBoolean("isNetworkAdmin")));
        user.setVerified(jsonObject.optBoolean("isVerified"));
        user.setLevel(jsonObject.optInt("level"));
        user.setSuspensionTime(jsonObject.optLong("suspensionTime"));
        user.setReachabilityStatus(jsonObject.optString("reachabilityStatus"));
        // Both reachability permissions default to true when their keys are missing, unlike the
        // other booleans, which default to false.
        user.setReachabilityPermissionChat(jsonObject.optBoolean("reachabilityPermissionChat", true));
        user.setReachabilityPermissionTeam(jsonObject.optBoolean("reachabilityPermissionTeam", true));
    }

    /**
     * The node must contain "_id", because its text value is read before any null check. A new
     * record starts empty, and update then copies the id and fields into it.
     */
    public static User createOrUpdate(Realm realm, JsonNode node) {
        UserDB user = realm.where(UserDB.class).equalTo("_id", node.get("_id").getTextValue()).findFirst();
        if (user == null) {
            user = realm.createObject(UserDB.class);
        }
        update(user,node);
        return new User(realm,user);
    }

    /**
     * Only keys present in the node are written, so absent fields keep their stored values. Unlike
     * the JSONObject variant, only "isNetworkAdmin" is read, and neither reachability field nor
     * suspensionTime is touched.
     */
    private static void update(UserDB user, JsonNode node) {
        if(node != null) {
            JsonNode value = node.get("_id");
            if(value != null) {
                user.set_id(value.getTextValue());
            }

            value = node.get("about");
            if(value != null) {
                user.setAbout(value.getTextValue());
            }

            value = node.get("avatar");
            if(value != null) {
                user.setAvatar(value.getTextValue());
            }

            value = node.get("coverPhoto");
            if(value != null) {
                user.setCoverPhoto(value.getTextValue());
            }

            value = node.get("email");
            if(value != null) {
                user.setEmail(value.getTextValue());
            }

            value = node.get("firstname");
            if(value != null) {
                user.setFirstname(value.getTextValue());
            }

            value = node.get("lastname");
            if(value != null) {
                user.setLastname(value.getTextValue());
            }

            value = node.get("lastActivity");
            if(value != null) {
                user.setLastActivity(value.getLongValue());
            }

            value = node.get("goal");
            if(value != null) {
                user.setGoal(value.getTextValue());
            }

            value = node.get("position");
            if(value != null) {
                user.setPosition(value.getTextValue());
            }

            value = node.get("status");
            if(value != null) {
                user.setStatus(value.getTextValue());
            }

            value = node.get("mood_sticker");
            if(value != null) {
                user.setMood_sticker(value.getTextValue());
            }


            value = node.get("isNetworkAdmin");
            if(value != null) {
                user.setNetworkAdmin(value.getBooleanValue());
            }


            value = node.get("isVerified");
            if(value != null) {
                user.setVerified(value.getBooleanValue());
            }


            value = node.get("level");
            if(value != null) {
                user.setLevel(value.getIntValue());
            }

        }
    }

    /**
     * Fetches one user with the "user.get" RPC and saves it in its own Realm transaction, then
     * reports success or the error reason through the optional callback.
     */
    public static void queryForUpdate(String userId, CallbackWithError callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.get", userId, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String reason) {
                if (callback != null) {
                    callback.run(false, reason);
                }
            }

            @Override
            public void result(Object result) {
                // Only a JSONObject result is stored; any other result type skips the write but
                // still reports success below.
                if (result instanceof JSONObject) {
                    Realm realm = RealmLogger.getRealmInstance();
                    realm.beginTransaction();
                    User user = User.createOrUpdate(realm, (JSONObject) result);
                    // The "extras" object is kept as its JSON text in the record's extra data, and
                    // is left unchanged when absent.
                    JSONObject extra = ((JSONObject) result).optJSONObject("extras");
                    if (extra != null) {
                        user.db.setExtraData(extra.toString());
                    }
                    // Commit comes before closing, so the update is saved before this Realm
                    // instance is released.
                    realm.commitTransaction();
                    RealmLogger.closeRealm(realm);
                }
                if (callback != null) {
                    callback.run(true, null);
                }
            }
        });
    }

    /**
     * A one-string callback; getCommendationStatus sends both results and error messages through
     * it.
     */
    public abstract static class CallbackWithString {
        public abstract void run(String result);
    }

    /**
     * Joins both names only when both are non-empty; for example first "Ana" with an empty last
     * name falls through to shortName and gives "Ana".
     */
    public String fullName() {
        if (!TextUtils.isEmpty(db.getFirstname()) && !TextUtils.isEmpty(db.getLastname())) {
            return db.getFirstname() + " " + db.getLastname();
        } else {
            return shortName();
        }
    }

    /**
     * Falls back from first name to last name to email, taking the first one that is non-empty.
     */
    public String shortName() {
        if (!TextUtils.isEmpty(db.getFirstname())) {
            return db.getFirstname();
        } else if (!TextUtils.isEmpty(db.getLastname())) {
            return db.getLastname();
        } else {
            return db.getEmail();
        }
    }

    /**
     * False when the account has no user or this user is not stored. Users are compared by id, not
     * by object.
     */
    public boolean isSelf() {
        Account account = Account.getAccount(realm);
        UserDB accountUser = account.db.getUser();
        return accountUser != null && db != null && db.get_id().equals(accountUser.get_id());
    }

    /**
     * Scans the account's contact list linearly and matches by id, so a different UserDB object
     * with the same id still counts.
     */
    public boolean isContact() {
        Account account = Account.getAccount(realm);
        RealmList<UserDB> contacts = account.db.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).get_id().equals(db.get_id())) {
                return true;
            }
        }
        return false;
    }

    public void getCommendationStatus(final CallbackWithString callback) {
        // Asks the server about this user by its id; the result is handed on as text.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("commendation.getStatusForUser", db.get_id(), new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String reason) {
                // Failures reach the caller through the same run method, as text starting with
                // "Cannot get commendation status: ".
                String error = "Cannot get commendation status: " + reason;
                if (callback != null) {
                    callback.run(error);
                }
            }

            @Override
            public void result(Object result) {
                if (callback != null) {
                    // String.valueOf turns a null result into the text "null" and any other object
                    // into its toString.
                    callback.run(String.valueOf(result));
                }
            }
        });
    }

    /**
     * Returns the first user whose id differs from the account user, or null for an empty list or
     * one holding only the account user. Each check loads the Account again through isSelf.
     */
    public static UserDB getFirstNotSelf(Realm realm, List<UserDB> users) {
        for (UserDB userDB : users) {
            User user = new User(realm, userDB);
            if (!user.isSelf()) {
                return userDB;
            }
        }
        return null;
    }

}
