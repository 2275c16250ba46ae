/*
 * Binds the AccountDB model to a Realm table whose four columns are all links: user points to one
 * UserDB row, network points to one NetworkDB row, and contacts and networkContacts are lists of
 * UserDB rows. initTable creates the table and its link targets. validateTable checks an existing
 * file and returns an AccountDBColumnInfo with the column indices. The constructor takes that info
 * so the getters and setters can read and write the bound row. Other static methods build managed
 * objects from a JSONObject or a JsonReader stream, copy an unmanaged AccountDB into a Realm with
 * a cache, and make a detached copy down to a depth limit.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.syvavia.Models.AccountDB;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.UserDB;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accessors read and write the inherited row and realm instead of Java fields, so every read
 * and write goes to the stored table. Each getter and setter first calls realm.checkIfValid().
 */
public class AccountDBRealmProxy extends AccountDB
        implements RealmObjectProxy {

    /**
     * Looks up each field's column index once, by name, through getValidColumnIndex. The indices
     * are kept both as fields for the accessors and in a name-to-index map passed to
     * setIndicesMap.
     */
    static final class AccountDBColumnInfo extends ColumnInfo {

        public final long userIndex;
        public final long networkIndex;
        public final long contactsIndex;
        public final long networkContactsIndex;

        AccountDBColumnInfo(String path, Table table) {
            // The capacity of 4 matches the four fields registered below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(4);
            this.userIndex = getValidColumnIndex(path, table, "AccountDB", "user");
            indicesMap.put("user", this.userIndex);
            this.networkIndex = getValidColumnIndex(path, table, "AccountDB", "network");
            indicesMap.put("network", this.networkIndex);
            this.contactsIndex = getValidColumnIndex(path, table, "AccountDB", "contacts");
            indicesMap.put("contacts", this.contactsIndex);
            this.networkContactsIndex = getValidColumnIndex(path, table, "AccountDB", "networkContacts");
            indicesMap.put("networkContacts", this.networkContactsIndex);

            setIndicesMap(indicesMap);
        }

    }
    /**
     * Column indices handed in at construction and used by every accessor; the constructor casts
     * them, so any other ColumnInfo subclass fails there with ClassCastException.
     */
    private final AccountDBColumnInfo columnInfo;

    /**
     * Lists the field names in the same order that initTable adds the columns; it is wrapped
     * unmodifiable, so callers of getFieldNames cannot change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("user");
        fieldNames.add("network");
        fieldNames.add("contacts");
        fieldNames.add("networkContacts");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Holds no row or realm of its own here; accessors rely on the inherited ones, so an instance
     * is only usable once those are set.
     */
    AccountDBRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (AccountDBColumnInfo) columnInfo;
    }

    /**
     * Returns null when the link cell is empty; otherwise it turns the stored target row index
     * into a UserDB through realm.get.
     */
    public UserDB getUser() {
        realm.checkIfValid();
        if (this.row.isNullLink(columnInfo.userIndex))
            return null;
        return realm.get(UserDB.class, this.row.getLink(columnInfo.userIndex));
    }

    /**
     * Null clears the link. A non-null value must be valid and belong to this same Realm instance
     * (compared by reference, not by path), because only the target's row index is stored and an
     * index is meaningless in another Realm.
     */
    public void setUser(UserDB value) {
        realm.checkIfValid();
        if (value == null) {
            this.row.nullifyLink(columnInfo.userIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("\'value\' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("\'value\' belongs to a different Realm.");
        }
        this.row.setLink(columnInfo.userIndex, value.row.getIndex());
    }

    /**
     * Same pattern as getUser, resolving the stored row index in NetworkDB's table.
     */
    public NetworkDB getNetwork() {
        realm.checkIfValid();
        if (this.row.isNullLink(columnInfo.networkIndex))
            return null;
        return realm.get(NetworkDB.class, this.row.getLink(columnInfo.networkIndex));
    }

    /**
     * Same checks as setUser: null clears the link, and any other value must be valid and come
     * from this Realm instance before its row index is stored.
     */
    public void setNetwork(NetworkDB value) {
        realm.checkIfValid();
        if (value == null) {
            this.row.nullifyLink(columnInfo.networkIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("\'value\' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("\'value\' belongs to a different Realm.");
        }
        this.row.setLink(columnInfo.networkIndex, value.row.getIndex());
    }

    /**
     * Wraps the row's LinkView in a RealmList on the first call and caches it in
     * contactsRealmList; later calls return that same list, which stays backed by the stored
     * links.
     */
    public RealmList<UserDB> getContacts() {
        realm.checkIfValid();
        if(this.contactsRealmList != null)
            return this.contactsRealmList;

        LinkView linkView = this.row.getLinkList(this.columnInfo.contactsIndex);
        contactsRealmList =  new RealmList<UserDB>(UserDB.class, linkView, this.realm);
        return this.contactsRealmList;
    }

    /**
     * Replaces the whole list: it clears the existing links first, so passing null leaves the list
     * empty rather than unchanged. When an element fails a check, the exception comes after the
     * clear and after any earlier adds.
     */
    @Override
    public void setContacts(RealmList<UserDB> aContacts) {
        realm.checkIfValid();
        LinkView links = this.row.getLinkList(this.columnInfo.contactsIndex);
        links.clear();
        if (aContacts == null)
            return;
        for (RealmObject linkedObject : aContacts) {
            if (!linkedObject.isValid())
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            if (linkedObject.realm != this.realm)
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");

            // Stores the element's row index, one link per element, so an object that appears
            // twice in the input is linked twice.
            links.add(linkedObject.row.getIndex());
        }
    }


    /**
     * Cache for getContacts; null until the first call on this proxy.
     */
    private RealmList<UserDB> contactsRealmList;
    /**
     * Same lazy caching as getContacts, over the networkContacts link list.
     */
    public RealmList<UserDB> getNetworkContacts() {
        realm.checkIfValid();
        if(this.networkContactsRealmList != null)
            return this.networkContactsRealmList;

        LinkView linkView = this.row.getLinkList(this.columnInfo.networkContactsIndex);
        networkContactsRealmList =  new RealmList<UserDB>(UserDB.class, linkView, this.realm);
        return this.networkContactsRealmList;
    }

    /**
     * Same replace-all behaviour as setContacts: clear first, then add each valid element of this
     * Realm in iteration order.
     */
    @Override
    public void setNetworkContacts(RealmList<UserDB> aNetworkContacts) {
        realm.checkIfValid();
        LinkView links = this.row.getLinkList(this.columnInfo.networkContactsIndex);
        links.clear();
        if (aNetworkContacts == null)
            return;
        for (RealmObject linkedObject : aNetworkContacts) {
            if (!linkedObject.isValid())
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            if (linkedObject.realm != this.realm)
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");

            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Cache for getNetworkContacts; null until the first call.
     */
    private RealmList<UserDB> networkContactsRealmList;

    /**
     * Creates the AccountDB table only when it is absent. It initialises the UserDB and NetworkDB
     * tables first when needed, because a link column is added against an existing target table.
     * The order of the addColumnLink calls fixes the column indices (user, network, contacts,
     * networkContacts). An existing table is returned as is, with no column check.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_AccountDB")) {
            Table table = transaction.getTable("class_AccountDB");
            if (!transaction.hasTable("class_UserDB"))
                UserDBRealmProxy.initTable(transaction);
            table.addColumnLink(RealmFieldType.OBJECT, "user", transaction.getTable("class_UserDB"));
            if (!transaction.hasTable("class_NetworkDB"))
                NetworkDBRealmProxy.initTable(transaction);
            table.addColumnLink(RealmFieldType.OBJECT, "network", transaction.getTable("class_NetworkDB"));
            if (!transaction.hasTable("class_UserDB"))
                UserDBRealmProxy.initTable(transaction);
            table.addColumnLink(RealmFieldType.LIST, "contacts", transaction.getTable("class_UserDB"));
            if (!transaction.hasTable("class_UserDB"))
                UserDBRealmProxy.initTable(transaction);
            table.addColumnLink(RealmFieldType.LIST, "networkContacts", transaction.getTable("class_UserDB"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_AccountDB");
    }

    /**
     * Checks, in order, that the table exists, that it has exactly 4 columns, and that each field
     * has the right name, type and link target. It throws RealmMigrationNeededException carrying
     * the Realm path at the first mismatch. Example: an AccountDB table with 5 columns fails with
     * "expected 4 but was 5" before any field name is looked at.
     */
    public static AccountDBColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_AccountDB")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The AccountDB class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_AccountDB");
        if (table.getColumnCount() != 4) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 4 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Collects a name-to-type map over indices 0 to 3; the count check above guarantees those
        // indices exist.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks, so its index lookups by name run on a table whose
        // names have not yet been checked here.
        final AccountDBColumnInfo columnInfo = new AccountDBColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("user")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'user' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("user") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'UserDB' for field 'user'");
        }
        if (!transaction.hasTable("class_UserDB")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_UserDB' for field 'user'");
        }
        Table table_1 = transaction.getTable("class_UserDB");
        // Compares the link column's target table with the current UserDB table by schema, so a
        // column of the right OBJECT type that points at some other class is still rejected.
        if (!table.getLinkTarget(columnInfo.userIndex).hasSameSchema(table_1)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'user': '" + table.getLinkTarget(columnInfo.userIndex).getName() + "' expected - was '" + table_1.getName() + "'");
        }
        if (!columnTypes.containsKey("network")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'network' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("network") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'NetworkDB' for field 'network'");
        }
        if (!transaction.hasTable("class_NetworkDB")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_NetworkDB' for field 'network'");
        }
        Table table_2 = transaction.getTable("class_NetworkDB");
        if (!table.getLinkTarget(columnInfo.networkIndex).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'network': '" + table.getLinkTarget(columnInfo.networkIndex).getName() + "' expected - was '" + table_2.getName() + "'");
        }
        // The list fields get the same three checks as the single links: the name is present, the
        // type is LIST, and the target table matches UserDB.
        if (!columnTypes.containsKey("contacts")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'contacts'");
        }
        if (columnTypes.get("contacts") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'UserDB' for field 'contacts'");
        }
        if (!transaction.hasTable("class_UserDB")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_UserDB' for field 'contacts'");
        }
        Table table_3 = transaction.getTable("class_UserDB");
        if (!table.getLinkTarget(columnInfo.contactsIndex).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'contacts': '" + table.getLinkTarget(columnInfo.contactsIndex).getName() + "' expected - was '" + table_3.getName() + "'");
        }
        if (!columnTypes.containsKey("networkContacts")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'networkContacts'");
        }
        if (columnTypes.get("networkContacts") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'UserDB' for field 'networkContacts'");
        }
        if (!transaction.hasTable("class_UserDB")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_UserDB' for field 'networkContacts'");
        }
        Table table_4 = transaction.getTable("class_UserDB");
        if (!table.getLinkTarget(columnInfo.networkContactsIndex).hasSameSchema(table_4)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'networkContacts': '" + table.getLinkTarget(columnInfo.networkContactsIndex).getName() + "' expected - was '" + table_4.getName() + "'");
        }
        return columnInfo;
    }

    /**
     * The table name used throughout this class, i.e. the model name with the class_ prefix.
     */
    public static String getTableName() {
        return "class_AccountDB";
    }

    /**
     * Returns the shared unmodifiable list, not a copy.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Creates a new AccountDB row on every call; update is only passed on to the nested proxies.
     * For each key present, a JSON null clears the link or list, and an object or array is turned
     * into nested objects by their own proxies. Absent keys leave the new row as created. Example:
     * {"contacts":[{},{}]} creates two UserDB objects through UserDBRealmProxy and adds two links.
     */
    public static AccountDB createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        AccountDB obj = realm.createObject(AccountDB.class);
        if (json.has("user")) {
            if (json.isNull("user")) {
                obj.setUser(null);
            } else {
                UserDB userObj = UserDBRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("user"), update);
                obj.setUser(userObj);
            }
        }
        if (json.has("network")) {
            if (json.isNull("network")) {
                obj.setNetwork(null);
            } else {
                NetworkDB networkObj = NetworkDBRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("network"), update);
                obj.setNetwork(networkObj);
            }
        }
        if (json.has("contacts")) {
            if (json.isNull("contacts")) {
                obj.setContacts(null);
            } else {
                // Clears before adding so the list ends up holding exactly the array's elements,
                // in array order.
                obj.getContacts().clear();
                JSONArray array = json.getJSONArray("contacts");
                for (int i = 0; i < array.length(); i++) {
                    UserDB item = UserDBRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getContacts().add(item);
                }
            }
        }
        if (json.has("networkContacts")) {
            if (json.isNull("networkContacts")) {
                obj.setNetworkContacts(null);
            } else {
                obj.getNetworkContacts().clear();
                JSONArray array = json.getJSONArray("networkContacts");
                for (int i = 0; i < array.length(); i++) {
                    UserDB item = UserDBRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getNetworkContacts().add(item);
                }
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object token by token and, like the JSONObject variant, always creates a new
     * row. Known keys are handled as there, nested objects go through each proxy's
     * createUsingJsonStream, and unknown keys are skipped so the reader is left at the next name.
     */
    public static AccountDB createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        AccountDB obj = realm.createObject(AccountDB.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("user")) {
                // Peeks first: a null token still has to be consumed with skipValue, or the next
                // nextName call would land on a value instead of a name.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setUser(null);
                } else {
                    UserDB userObj = UserDBRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setUser(userObj);
                }
            } else if (name.equals("network")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setNetwork(null);
                } else {
                    NetworkDB networkObj = NetworkDBRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setNetwork(networkObj);
                }
            } else if (name.equals("contacts")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setContacts(null);
                } else {
                    // Reads nested objects until hasNext reports the end of the array, appending
                    // each in stream order; endArray then consumes the closing bracket so the
                    // outer loop can continue.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        UserDB item = UserDBRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getContacts().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("networkContacts")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setNetworkContacts(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        UserDB item = UserDBRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getNetworkContacts().add(item);
                    }
                    reader.endArray();
                }
            } else {
                // Any name not in the model has its whole value skipped, including nested objects
                // or arrays.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Returns the same object, uncopied, when it already belongs to a Realm with the same file
     * path; the test compares paths, not Realm instances. An unmanaged object (realm null) is
     * always copied.
     */
    public static AccountDB copyOrUpdate(Realm realm, AccountDB object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Creates a new row and records it in the cache under the source object before any links are
     * copied, so later lookups in the same cache during this copy map the source to the new row.
     * Each linked object is taken from the cache when present; otherwise it is passed to its
     * proxy's copyOrUpdate with the same update flag and cache.
     */
    public static AccountDB copy(Realm realm, AccountDB newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        AccountDB realmObject = realm.createObject(AccountDB.class);
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Create embedded objects and set relationships
        UserDB userObj = newObject.getUser();
        if (userObj != null) {
            UserDB cacheuser = (UserDB) cache.get(userObj);
            if (cacheuser != null) {
                realmObject.setUser(cacheuser);
            }
            else {
                realmObject.setUser(UserDBRealmProxy.copyOrUpdate(realm, userObj, update, cache));
            }
        } else {
            // A null user on the source is written as an explicit null link on the new row.
            realmObject.setUser(null);
        }
        NetworkDB networkObj = newObject.getNetwork();
        if (networkObj != null) {
            NetworkDB cachenetwork = (NetworkDB) cache.get(networkObj);
            if (cachenetwork != null) {
                realmObject.setNetwork(cachenetwork);
            }
            else {
                realmObject.setNetwork(NetworkDBRealmProxy.copyOrUpdate(realm, networkObj, update, cache));
            }
        } else {
            realmObject.setNetwork(null);
        }
        RealmList<UserDB> contactsList = newObject.getContacts();
        // A null source list is skipped, so the new row keeps its list as created.
        if (contactsList != null) {
            RealmList<UserDB> contactsRealmList = realmObject.getContacts();
            for (int i = 0; i < contactsList.size(); i++) {
                UserDB contactsItem = contactsList.get(i);
                UserDB cachecontacts = (UserDB) cache.get(contactsItem);
                if (cachecontacts != null) {
                    contactsRealmList.add(cachecontacts);
                } else {
                    // Items are appended in source order, one link per source element.
                    contactsRealmList.add(UserDBRealmProxy.copyOrUpdate(realm, contactsList.get(i), update, cache));
                }
            }
        }
        RealmList<UserDB> networkContactsList = newObject.getNetworkContacts();
        if (networkContactsList != null) {
            RealmList<UserDB> networkContactsRealmList = realmObject.getNetworkContacts();
            for (int i = 0; i < networkContactsList.size(); i++) {
                UserDB networkContactsItem = networkContactsList.get(i);
                UserDB cachenetworkContacts = (UserDB) cache.get(networkContactsItem);
                if (cachenetworkContacts != null) {
                    networkContactsRealmList.add(cachenetworkContacts);
                } else {
                    networkContactsRealmList.add(UserDBRealmProxy.copyOrUpdate(realm, networkContactsList.get(i), update, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * Builds an unmanaged AccountDB from a managed one. Links are followed at currentDepth + 1,
     * and the method returns null past maxDepth or for a null object. The cache maps each managed
     * object to its copy and the smallest depth at which it was filled. Example: with currentDepth
     * 0 and maxDepth 0, user and network become null (depth 1 > 0) and both lists are set to null.
     */
    public static AccountDB createDetachedCopy(AccountDB realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        AccountDB standaloneObject;

        CacheData<AccountDB> cachedObject = (CacheData) cache.get(realmObject);
        // A copy made at the same or a smaller depth already holds at least as many levels, so it
        // is returned. A copy first made deeper is refilled from this shallower depth, to include
        // more levels, and its minDepth is lowered.
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return cachedObject.object;
            }
            standaloneObject = cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            standaloneObject = new AccountDB();
            // Cached before any link is followed, so reaching this object again at the same or a
            // greater depth returns this instance instead of recursing again.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        }
        standaloneObject.setUser(UserDBRealmProxy.createDetachedCopy(realmObject.getUser(), currentDepth + 1, maxDepth, cache));
        standaloneObject.setNetwork(NetworkDBRealmProxy.createDetachedCopy(realmObject.getNetwork(), currentDepth + 1, maxDepth, cache));
        // Deep copy of contacts
        if (currentDepth == maxDepth) {
            standaloneObject.setContacts(null);
        } else {
            RealmList<UserDB> managedcontactsList = realmObject.getContacts();
            RealmList<UserDB> standalonecontactsList = new RealmList<UserDB>();
            // Attaches a fresh standalone list, then copies each managed element at nextDepth. The
            // size is read once before the loop.
            standaloneObject.setContacts(standalonecontactsList);
            int nextDepth = currentDepth + 1;
            int size = managedcontactsList.size();
            for (int i = 0; i < size; i++) {
                UserDB item = UserDBRealmProxy.createDetachedCopy(managedcontactsList.get(i), nextDepth, maxDepth, cache);
                standalonecontactsList.add(item);
            }
        }
        // Deep copy of networkContacts
        if (currentDepth == maxDepth) {
            standaloneObject.setNetworkContacts(null);
        } else {
            RealmList<UserDB> managednetworkContactsList = realmObject.getNetworkContacts();
            RealmList<UserDB> standalonenetworkContactsList = new RealmList<UserDB>();
            standaloneObject.setNetworkContacts(standalonenetworkContactsList);
            int nextDepth = currentDepth + 1;
            int size = managednetworkContactsList.size();
            for (int i = 0; i < size; i++) {
                UserDB item = UserDBRealmProxy.createDetachedCopy(managednetworkContactsList.get(i), nextDepth, maxDepth, cache);
                standalonenetworkContactsList.add(item);
            }
        }
        return standaloneObject;
    }

    /**
     * Shows only whether each single link is set and the size of each list, never the linked
     * objects' contents, e.g. "AccountDB =
     * [{user:UserDB},{network:null},{contacts:RealmList<UserDB>[2]},{networkContacts:RealmList<UserDB>[0]}]".
     * An invalid object prints "Invalid object" instead of calling the getters.
     */
    @Override
    public String toString() {
        if (!isValid()) { return "Invalid object"; }
        StringBuilder stringBuilder = new StringBuilder("AccountDB = [");
        stringBuilder.append("{user:");
        stringBuilder.append(getUser() != null ? "UserDB" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{network:");
        stringBuilder.append(getNetwork() != null ? "NetworkDB" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{contacts:");
        stringBuilder.append("RealmList<UserDB>[").append(getContacts().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{networkContacts:");
        stringBuilder.append("RealmList<UserDB>[").append(getNetworkContacts().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Uses the same three values as equals (Realm path, table name, row index) so equal proxies
     * hash equally. The long index is folded with rowIndex ^ (rowIndex >>> 32) so its high 32 bits
     * count too; e.g. index 5 contributes 5.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are of the same class and refer to the same row index of the
     * same table in Realms with the same path, even if they are different proxy or Realm
     * instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountDBRealmProxy aAccountDB = (AccountDBRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aAccountDB.realm.getPath();
        // A null-aware comparison: two null paths count as equal, while null against non-null does
        // not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aAccountDB.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aAccountDB.row.getIndex()) return false;

        return true;
    }

}
