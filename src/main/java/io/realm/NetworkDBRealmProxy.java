package io.realm;

import android.util.JsonReader;

import com.syvavia.Models.NetworkDB;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static members of the NetworkDB proxy that AccountDBRealmProxy calls. No proxy object is ever
 * made: each one hands on to the Realm stand-in, which stores the NetworkDB instances themselves.
 */
public class NetworkDBRealmProxy extends NetworkDB
        implements RealmObjectProxy {

    public static Table initTable(ImplicitTransaction transaction) {
        return transaction.getTable("class_NetworkDB");
    }

    /**
     * With update, a stored network with the same _id is updated instead of a new one created.
     */
    public static NetworkDB createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        return update ? realm.createOrUpdateObjectFromJson(NetworkDB.class, json)
                : realm.createObjectFromJson(NetworkDB.class, json);
    }

    public static NetworkDB createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        return realm.createObjectFromJson(NetworkDB.class, reader);
    }

    public static NetworkDB copyOrUpdate(Realm realm, NetworkDB object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        return realm.copy(object, update, new IdentityHashMap<RealmObject, RealmObject>());
    }

    public static NetworkDB createDetachedCopy(NetworkDB realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        return Realm.detachedCopy(realmObject, currentDepth, maxDepth, cache);
    }
}
