/*
 * Maps the KEK model onto a Realm table named "class_KEK" with two columns: a non-nullable,
 * indexed integer primary key "created" and a nullable string "encryptedKey". initTable creates
 * that schema when it is absent, and validateTable checks an existing file against it and returns
 * the resolved column indices as a KEKColumnInfo. Each proxy instance reads and writes its bound
 * row through those indices, checking that the realm is still valid first. The static helpers
 * build managed objects from JSON objects, JSON streams or unmanaged KEK instances, finding
 * existing rows by the "created" value, while createDetachedCopy copies a managed object back out
 * into a plain KEK.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.syvavia.crypto.kms.KEK;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KEKRealmProxy extends KEK
    implements RealmObjectProxy {

    /**
     * Resolves each column index once per table so accessors can use plain long indices instead of
     * looking up columns by name on every call; the name-to-index map is also handed to the base
     * class.
     */
    static final class KEKColumnInfo extends ColumnInfo {

        public final long createdIndex;
        public final long encryptedKeyIndex;

        KEKColumnInfo(String path, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(2);
            this.createdIndex = getValidColumnIndex(path, table, "KEK", "created");
            indicesMap.put("created", this.createdIndex);
            this.encryptedKeyIndex = getValidColumnIndex(path, table, "KEK", "encryptedKey");
            indicesMap.put("encryptedKey", this.encryptedKeyIndex);

            setIndicesMap(indicesMap);
        }
    }

    /**
     * Cast from the ColumnInfo passed at construction; every getter and setter indexes the row
     * through it.
     */
    private final KEKColumnInfo columnInfo;
    /**
     * Order matches the columns that initTable adds; the list is unmodifiable because the same
     * instance is returned to every caller of getFieldNames.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("created");
        fieldNames.add("encryptedKey");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    KEKRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (KEKColumnInfo) columnInfo;
    }

    public long getCreated() {
        realm.checkIfValid();
        return row.getLong(columnInfo.createdIndex);
    }

    public void setCreated(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.createdIndex, value);
    }

    public String getEncryptedKey() {
        realm.checkIfValid();
        return row.getString(columnInfo.encryptedKeyIndex);
    }

    public void setEncryptedKey(String value) {
        realm.checkIfValid();
        // The column is created nullable, so null is stored as a null cell rather than passed to
        // setString.
        if (value == null) {
            row.setNull(columnInfo.encryptedKeyIndex);
            return;
        }
        row.setString(columnInfo.encryptedKeyIndex, value);
    }

    /**
     * Only builds the columns when the table does not exist; an existing table is returned
     * untouched, and validateTable is what checks whether it matches.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        Table table = null;
        if (!transaction.hasTable("class_KEK")) {
            table = transaction.getTable("class_KEK");
            table.addColumn(RealmFieldType.INTEGER, "created", false);
            table.addColumn(RealmFieldType.STRING, "encryptedKey", true);
            // The search index and the primary key on "created" are both required later by
            // validateTable, so dropping either here would make a fresh file fail validation.
            table.addSearchIndex(table.getColumnIndex("created"));
            table.setPrimaryKey("created");
        } else {
            table = transaction.getTable("class_KEK");
        }
        return table;
    }

    /**
     * Checks run in a fixed order and the first mismatch throws RealmMigrationNeededException, so
     * a file with several problems reports only the earliest one.
     */
    public static KEKColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_KEK")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The KEK class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_KEK");
        final long columnCount = table.getColumnCount();
        // An exact count of two rejects both missing and extra columns before any name is
        // inspected.
        if (columnCount != 2) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 2 but was " + columnCount);
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks because the nullability tests below use its resolved
        // indices.
        final KEKColumnInfo columnInfo = new KEKColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("created")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'created' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("created") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'created' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.createdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'created' does support null values in the existing Realm file. Use corresponding boxed type for field 'created' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // Compares column indices, so the primary key must be exactly the "created" column.
        if (table.getPrimaryKey() != table.getColumnIndex("created")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'created' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("created"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'created' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("encryptedKey")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'encryptedKey' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("encryptedKey") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'encryptedKey' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.encryptedKeyIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'encryptedKey' is required. Either set @Required to field 'encryptedKey' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        return columnInfo;
    }

    public static String getTableName() {
        return "class_KEK";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * With update set and a non-null "created", an existing row with that key is wrapped in a new
     * proxy; otherwise a row is created, keyed by the JSON value, by null, or with no key when
     * "created" is absent. Fields present in the JSON are then written onto whichever object was
     * chosen.
     */
    public static KEK createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        KEK obj = null;
        if (update) {
            Table table = realm.getTable(KEK.class);
            final long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("created")) {
                // findFirstLong returns -1 when no row holds the key, which leaves obj null and
                // falls through to creation.
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("created"));
                if (rowIndex != -1L) {
                    obj = new KEKRealmProxy(realm.schema.getColumnInfo(KEK.class));
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            if (json.has("created")) {
                if (json.isNull("created")) {
                    obj = realm.createObject(KEK.class, null);
                } else {
                    obj = realm.createObject(KEK.class, json.getLong("created"));
                }
            } else {
                obj = realm.createObject(KEK.class);
            }
        }
        // On a found row this rewrites the same key value; a JSON null here throws, and by this
        // point the creation step above has already run.
        if (json.has("created")) {
            if (json.isNull("created")) {
                throw new IllegalArgumentException("Trying to set non-nullable field created to null.");
            } else {
                obj.setCreated(json.getLong("created"));
            }
        }
        if (json.has("encryptedKey")) {
            if (json.isNull("encryptedKey")) {
                obj.setEncryptedKey(null);
            } else {
                obj.setEncryptedKey(json.getString("encryptedKey"));
            }
        }
        return obj;
    }

    /**
     * The object is created before any token is read and is filled in field by field; names other
     * than the two known fields are skipped without error.
     */
    public static KEK createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        KEK obj = realm.createObject(KEK.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("created")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before throwing so the reader has moved past the
                    // value.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field created to null.");
                } else {
                    obj.setCreated(reader.nextLong());
                }
            } else if (name.equals("encryptedKey")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setEncryptedKey(null);
                } else {
                    obj.setEncryptedKey(reader.nextString());
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object that already belongs to a realm with the same path is returned as is. Otherwise,
     * with update set, a row whose key equals the object's "created" value is updated in place; if
     * none exists, or update is false, a new row is copied in. The cache maps each source object
     * to its managed result.
     */
    public static KEK copyOrUpdate(Realm realm, KEK object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        KEK realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(KEK.class);
            final long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getCreated());
            if (rowIndex != -1L) {
                realmObject = new KEKRealmProxy(realm.schema.getColumnInfo(KEK.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // No row matched the key, so the copy path is taken even though update was
                // requested.
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    public static KEK copy(Realm realm, KEK newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // The row is created with its primary key and registered in the cache before its fields
        // are filled in.
        KEK realmObject = realm.createObject(KEK.class, newObject.getCreated());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setCreated(newObject.getCreated());
        realmObject.setEncryptedKey(newObject.getEncryptedKey());
        return realmObject;
    }

    /**
     * Returns null past maxDepth or for a null input. The cache lets one managed object map to a
     * single unmanaged copy; if it was cached at a shallower or equal depth that copy is returned,
     * otherwise its fields are refreshed. Example: cached with minDepth 2 and reached again at
     * depth 1, 1 >= 2 fails, so minDepth drops to 1 and the fields are copied again into the same
     * object.
     */
    public static KEK createDetachedCopy(KEK realmObject, int currentDepth, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        KEK standaloneObject;
        RealmObjectProxy.CacheData<KEK> cachedObject = (RealmObjectProxy.CacheData) cache.get(realmObject);
        if (cachedObject != null) {
            if (currentDepth >= cachedObject.minDepth) {
                return cachedObject.object;
            }
            standaloneObject = cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            standaloneObject = new KEK();
            cache.put(realmObject, new RealmObjectProxy.CacheData(currentDepth, standaloneObject));
        }
        standaloneObject.setCreated(realmObject.getCreated());
        standaloneObject.setEncryptedKey(realmObject.getEncryptedKey());
        return standaloneObject;
    }

    /**
     * Only "encryptedKey" is copied because "created" is the primary key that was used to find
     * this row and already matches.
     */
    static KEK update(Realm realm, KEK realmObject, KEK newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setEncryptedKey(newObject.getEncryptedKey());
        return realmObject;
    }

    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // An invalid object has no readable row, so a fixed text is returned instead of calling
        // the getters.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("KEK = [");
        stringBuilder.append("{created:");
        stringBuilder.append(getCreated());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{encryptedKey:");
        // A null key prints as the word null, for example KEK = [{created:5},{encryptedKey:null}].
        stringBuilder.append(getEncryptedKey() != null ? getEncryptedKey() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines realm path, table name and row index, the same three values equals compares, so
     * equal proxies get equal hash codes; the long row index is folded to an int by XORing its
     * high and low halves.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact proxy class, so a proxy never equals a plain unmanaged KEK even when
        // the fields match.
        if (o == null || getClass() != o.getClass()) return false;
        KEKRealmProxy aKEK = (KEKRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aKEK.realm.getPath();
        // Null-tolerant comparison: two null paths count as equal, and one null path does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aKEK.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aKEK.row.getIndex()) return false;

        return true;
    }

}
