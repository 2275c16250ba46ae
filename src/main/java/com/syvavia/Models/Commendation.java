/*
 * Sends and fetches commendations over the app's JSON RPC stream, caches them in Realm, and looks
 * up display data for commendation types. The create and query methods call the server, and on a
 * JSONObject reply they open a Realm, store the record and its nested users and message through
 * createOrUpdate in one transaction, pass the stored id to the callback and close the Realm. Type
 * colours and image ids come from the account network's non-deleted commendation types, copied
 * once into two static maps on first use. Each instance pairs a row with the Realm used to resolve
 * its sender and receiver.
 */
package com.syvavia.Models;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.Log;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Utils.ImageUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Commendation {
    public CommendationDB db;

    /**
     * Lazily filled by initMaps and shared by every caller; once built, this class never rebuilds
     * them, so types added later are not seen here.
     */
    private static HashMap<String, String> colors;
    private static HashMap<String, String> pictures;
    private static final String TAG = "Commendation";
    /**
     * Used by receiver and sender, so it must still be open when those are called.
     */
    private Realm realm;

    public Commendation(Realm realm, CommendationDB commendationDB) {
        db = commendationDB;
        this.realm = realm;
    }

    /**
     * One callback for both outcomes: success gives the new or fetched id with a null message, and
     * failure gives the server message with a null id.
     */
    public abstract static class CallbackWithErrorAndCommendationId {
        abstract public void run(boolean success, String errorMessage, String commendationId);
    }

    /**
     * Same as createInThread with no thread id, so the request carries no tid.
     */
    public static void create(String sticker, String commendationType, String message, String toUserId, final CallbackWithErrorAndCommendationId callback) {
        createInThread(null, sticker, commendationType, message, toUserId, callback);
    }

    public static void createInThread(final String threadId, final String sticker, final String commendationType, final String message, final String toUserId, final CallbackWithErrorAndCommendationId callback) {
        // A missing sticker, type or recipient only logs; the callback is not invoked, so a caller
        // waiting on it hears nothing.
        if (TextUtils.isEmpty(sticker) || TextUtils.isEmpty(commendationType) || toUserId == null) {
            Log.e(TAG, "null params to create commendation");
            return;
        }

        // The message and tid are added only when present, so the server never gets empty values
        // for them.
        final JSONObject params = new JSONObject(new HashMap() {{
            put("toUserId", toUserId);
            put("sticker", sticker);
            put("type", commendationType);
            if (!TextUtils.isEmpty(message)) {
                put("message", message);
            }
            if (threadId != null) {
                put("tid", threadId);
            }
        }});
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("commendation.create", params, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                // Replies that are not JSONObjects are dropped without calling the callback.
                if (result instanceof JSONObject) {
                    JSONObject jsonResult = (JSONObject)result;
                    Realm realm = RealmLogger.getRealmInstance();
                    realm.beginTransaction();
                    Commendation commendation = Commendation.createOrUpdate(realm, jsonResult);
                    realm.commitTransaction();
                    if (commendation != null && callback != null) {
                        // The id is read before closeRealm runs, while the row is still reachable.
                        callback.run(true, null, commendation.db.get_id());
                    }
                    RealmLogger.closeRealm(realm);
                }
            }

            @Override
            public void error(String errorMessage) {
                if (callback != null) {
                    callback.run(false, errorMessage, null);
                }
            }
        });
    }

    /**
     * An empty id returns at once without calling the callback.
     */
    public static void queryForCommendation(String id, final CallbackWithErrorAndCommendationId callback) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        // The parameters go as a one-element array here, rather than as the named object
        // createInThread sends.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("commendation.get", new Object[]{id}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                if (result instanceof JSONObject) {
                    JSONObject jsonResult = (JSONObject)result;
                    Realm realm = RealmLogger.getRealmInstance();
                    realm.beginTransaction();
                    Commendation commendation = Commendation.createOrUpdate(realm, jsonResult);
                    realm.commitTransaction();
                    if (commendation != null && callback != null) {
                        callback.run(true, null, commendation.db.get_id());
                    }
                    RealmLogger.closeRealm(realm);
                }
            }

            @Override
            public void error(String errorMessage) {
                if (callback != null) {
                    callback.run(false, errorMessage, null);
                }
            }
        });
    }

    /**
     * Must run inside a write transaction, as both RPC handlers arrange. A row already stored
     * under the same _id is kept as it is, and only a missing one is built from the JSON; the
     * nested toUser, fromUser and threadMessage objects are stored in either case.
     */
    public static Commendation createOrUpdate(Realm realm, JSONObject data) {
        CommendationDB commendationDB = realm.where(CommendationDB.class)
                .equalTo("_id", data.optString("_id"))
                .findFirst();

        if (commendationDB == null) {
            commendationDB = realm.createOrUpdateObjectFromJson(CommendationDB.class, data);
        }

        JSONObject toUserJSON = data.optJSONObject("toUser");
        if (toUserJSON != null) {
            User.createOrUpdate(realm, toUserJSON);
        }

        JSONObject fromUserJSON = data.optJSONObject("fromUser");
        if (fromUserJSON != null) {
            User.createOrUpdate(realm, fromUserJSON);
        }

        JSONObject messageData = data.optJSONObject("threadMessage");
        if (messageData != null) {
            Message.createOrUpdate(realm, messageData);
        }

        return new Commendation(realm, commendationDB);
    }

    /**
     * Both maps are reset before reading, so with no account or network they end up empty but
     * non-null, and later lookups fall back to defaults without rebuilding.
     */
    private static void initMaps(Realm realm) {
        colors = new HashMap<String, String>();
        pictures = new HashMap<String, String>();
        Account account = Account.getAccount(realm);
        AccountDB accountDB = account == null ? null : account.db;
        if (accountDB ==null || accountDB.getNetwork() == null){
            return;
        }
        RealmList<CommendationTypeDB> list = accountDB.getNetwork().getCommendationTypeDBs();
        if (list != null && !list.isEmpty()) {
            for (CommendationTypeDB commendationType: list) {
                if (!commendationType.isDeleted()) {
                    colors.put(commendationType.getName(), commendationType.getColor());
                    pictures.put(commendationType.getName(), commendationType.getImage());
                }
            }
        }
    }

    /**
     * Reads the list fresh on each call rather than from the static maps, returning the names of
     * non-deleted types in stored order.
     */
    public static ArrayList<String> commendationTypes(Realm realm) {
        Account account = Account.getAccount(realm);
        AccountDB accountDB = account == null ? null : account.db;
        ArrayList<String> types = new ArrayList<String>();
        if (accountDB !=null && accountDB.getNetwork() != null){
            RealmList<CommendationTypeDB> list = accountDB.getNetwork().getCommendationTypeDBs();
            if (list != null && !list.isEmpty()) {
                for (CommendationTypeDB commendationType: list) {
                    if (!commendationType.isDeleted()) {
                        types.add(commendationType.getName());
                    }
                }
            }
        }

        return types;
    }

    @ColorInt
    public static int ColorForType(Realm realm, String type) {
        if (colors == null) {
            Commendation.initMaps(realm);
        }

        String color = colors.get(type);
        if (color == null) {
            // An unknown type gets a fixed fallback colour.
            return Color.parseColor("#888888");
        }

        // Stored colours may omit the hash: ff8800 becomes #ff8800 before parsing, and parseColor
        // throws on text it cannot read.
        if (color.indexOf('#')==-1) {
            color = "#" + color;
        }
        return Color.parseColor(color);
    }

    public static String idForType(Realm realm, String type) {
        if (pictures == null) {
            Commendation.initMaps(realm);
        }

        // Returns null for a type absent from the map.
        return pictures.get(type);
    }

    public static String urlForType(Realm realm, String type) {
        // Turns the type's image id into a URL through ImageUtil.
        return ImageUtil.getImageUrlFromId(idForType(realm, type));
    }

    public static CommendationDB findById(Realm realm, String id) {
        return realm.where(CommendationDB.class).equalTo("_id", id).findFirst();
    }

    public static RealmResults<CommendationDB> unreads(Realm realm) {
        return realm.where(CommendationDB.class).equalTo("unread", true).findAll();
    }

    public User receiver() {
        // Looks the user up by the id stored on the row; null when that user is not stored
        // locally.
        UserDB userDB = User.findById(realm, db.getToUserId());
        return userDB == null ? null : new User(realm, userDB);
    }

    public User sender() {
        UserDB userDB = User.findById(realm, db.getFromUserId());
        return userDB == null ? null : new User(realm, userDB);
    }
}
