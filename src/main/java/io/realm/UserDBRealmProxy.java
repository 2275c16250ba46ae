package io.realm;

import android.util.JsonReader;

import com.syvavia.Models.UserDB;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static members of the UserDB proxy that AccountDBRealmProxy calls. No proxy object is ever
 * made: each one hands on to the Realm stand-in, which stores the UserDB instances themselves.
 */
public class UserDBRealmProxy extends UserDB
        implements RealmObjectProxy {

    public static Table initTable(ImplicitTransaction transaction) {
        return transaction.getTable("class_UserDB");
    }

    /**
     * UserDB has no primary key, so update changes nothing: a new row is always created.
     */
    public static UserDB createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        return realm.createObjectFromJson(UserDB.class, json);
    }

    public static UserDB createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        return realm.createObjectFromJson(UserDB.class, reader);
    }

    public static UserDB copyOrUpdate(Realm realm, UserDB object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        return realm.copy(object, update, new IdentityHashMap<RealmObject, RealmObject>());
    }

    public static UserDB createDetachedCopy(UserDB realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        return Realm.detachedCopy(realmObject, currentDepth, maxDepth, cache);
    }
}
