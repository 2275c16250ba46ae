/*
 * Maps the UploadMediaDB model onto a Realm table named class_UploadMediaDB with nine columns:
 * seven nullable strings, a non-nullable double and a non-nullable integer. initTable creates that
 * table when it is absent. validateTable checks an existing table against the same layout and
 * returns an UploadMediaDBColumnInfo, whose column indices the proxy constructor keeps for every
 * later read and write. The static copy, JSON-object and JSON-stream factories each start from
 * realm.createObject and then write values through the proxy setters. createDetachedCopy goes the
 * other way, into a plain UploadMediaDB. Each getter and setter first calls realm.checkIfValid
 * before touching the row.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.syvavia.Models.UploadMediaDB;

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

public class UploadMediaDBRealmProxy extends UploadMediaDB
    implements RealmObjectProxy
{
    /**
     * Resolves each field's column index in a given table once, so accessors can address columns
     * by number instead of looking names up on every call.
     */
    static final class UploadMediaDBColumnInfo
        extends ColumnInfo
    {
        /**
         * Column positions read from the table passed to the constructor, so they describe that
         * table's layout and are fixed for the life of this object.
         */
        public final long _idIndex;
        public final long stateIndex;
        public final long dataIndex;
        public final long typeIndex;
        public final long ratioIndex;
        public final long createdIndex;
        public final long pathIndex;
        public final long midIndex;
        public final long tidIndex;

        UploadMediaDBColumnInfo(String path, Table table)
        {
            // Each index is kept twice: in a public final field for direct use by the accessors,
            // and in this name-to-index map, sized for the nine fields and handed to setIndicesMap
            // once all nine are resolved.
            Map<String, Long> map = new HashMap<String, Long>(9);
            _idIndex = getValidColumnIndex(path, table, "UploadMediaDB", "_id");
            map.put("_id", Long.valueOf(_idIndex));
            stateIndex = getValidColumnIndex(path, table, "UploadMediaDB", "state");
            map.put("state", Long.valueOf(stateIndex));
            dataIndex = getValidColumnIndex(path, table, "UploadMediaDB", "data");
            map.put("data", Long.valueOf(dataIndex));
            typeIndex = getValidColumnIndex(path, table, "UploadMediaDB", "type");
            map.put("type", Long.valueOf(typeIndex));
            ratioIndex = getValidColumnIndex(path, table, "UploadMediaDB", "ratio");
            map.put("ratio", Long.valueOf(ratioIndex));
            createdIndex = getValidColumnIndex(path, table, "UploadMediaDB", "created");
            map.put("created", Long.valueOf(createdIndex));
            pathIndex = getValidColumnIndex(path, table, "UploadMediaDB", "path");
            map.put("path", Long.valueOf(pathIndex));
            midIndex = getValidColumnIndex(path, table, "UploadMediaDB", "mid");
            map.put("mid", Long.valueOf(midIndex));
            tidIndex = getValidColumnIndex(path, table, "UploadMediaDB", "tid");
            map.put("tid", Long.valueOf(tidIndex));
            setIndicesMap(map);
        }
    }


    /**
     * The cast ties a proxy to UploadMediaDB column info; passing column info of any other class
     * fails here with ClassCastException rather than on a later field access.
     */
    UploadMediaDBRealmProxy(ColumnInfo columnInfo)
    {
        this.columnInfo = (UploadMediaDBColumnInfo)columnInfo;
    }

    /**
     * Creates a new managed row and copies all nine field values into it through the proxy
     * setters, so it must run inside a write transaction, as Realm's createObject requires. The
     * source object is recorded in cache as mapping to the new proxy before its fields are copied.
     */
    public static UploadMediaDB copy(Realm realm, UploadMediaDB newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache)
    {
        // The cast to RealmObjectProxy on the next line relies on createObject returning a proxy
        // instance rather than a plain UploadMediaDB.
        UploadMediaDB realmObject = realm.createObject(UploadMediaDB.class);
        cache.put(newObject, (RealmObjectProxy)realmObject);
        realmObject.set_id(newObject.get_id());
        realmObject.setState(newObject.getState());
        realmObject.setData(newObject.getData());
        realmObject.setType(newObject.getType());
        realmObject.setRatio(newObject.getRatio());
        realmObject.setCreated(newObject.getCreated());
        realmObject.setPath(newObject.getPath());
        realmObject.setMid(newObject.getMid());
        realmObject.setTid(newObject.getTid());
        return realmObject;
    }

    /**
     * When the object is copied, the result is a different, newly created row, so callers must use
     * the returned object rather than the one they passed in.
     */
    public static UploadMediaDB copyOrUpdate(Realm realm, UploadMediaDB object, boolean update, Map<RealmObject, RealmObjectProxy> cache)
    {
        // Objects already stored in this Realm are returned unchanged
        // Objects are compared by Realm file path. A standalone object, whose realm is null, is
        // always copied.
        if(object.realm != null && object.realm.getPath().equals(realm.getPath()))
            return object;
        else
            return copy(realm, object, update, cache);
    }

    /**
     * Builds an unmanaged UploadMediaDB holding the current values of a managed one. This class
     * has only string and number fields and no links to other objects, so the depth arguments
     * matter here only through the check at the top and the cache entry.
     */
    public static UploadMediaDB createDetachedCopy(UploadMediaDB realmObject, int currentDepth, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache)
    {
        // A null source or a depth past maxDepth yields null; for example, currentDepth 2 with
        // maxDepth 1 returns null, while equal depths still produce a copy.
        if(currentDepth > maxDepth || realmObject == null)
            return null;
        UploadMediaDB standaloneObject;
        // The cache maps each source already visited to the standalone copy made for it and to the
        // shallowest depth at which it was reached, so one source never gets two standalone
        // instances.
        RealmObjectProxy.CacheData<UploadMediaDB> cachedObject = (RealmObjectProxy.CacheData)cache.get(realmObject);
        if(cachedObject == null)
        {
            standaloneObject = new UploadMediaDB();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        } else
        {
            // If the earlier visit was at the same or a shallower depth, the cached copy is
            // returned unchanged; for example, cached minDepth 0 and currentDepth 1 returns it
            // directly. A shallower visit reuses the same instance, lowers minDepth and refills
            // the fields below.
            if(currentDepth >= cachedObject.minDepth)
                return cachedObject.object;
            standaloneObject = cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        // Values are read through the source's getters, so a managed source passes its validity
        // check on each read.
        standaloneObject.set_id(realmObject.get_id());
        standaloneObject.setState(realmObject.getState());
        standaloneObject.setData(realmObject.getData());
        standaloneObject.setType(realmObject.getType());
        standaloneObject.setRatio(realmObject.getRatio());
        standaloneObject.setCreated(realmObject.getCreated());
        standaloneObject.setPath(realmObject.getPath());
        standaloneObject.setMid(realmObject.getMid());
        standaloneObject.setTid(realmObject.getTid());
        return standaloneObject;
    }

    /**
     * Checks an existing class_UploadMediaDB table against the model and throws
     * RealmMigrationNeededException, carrying the Realm path, on the first mismatch. The checks
     * run in a set order: the table exists, it has exactly nine columns, and then each field has a
     * present column of the right type and nullability, with a search index required on _id. Only
     * when every check passes is the column info returned.
     */
    public static UploadMediaDBColumnInfo validateTable(ImplicitTransaction transaction)
    {
        if(!transaction.hasTable("class_UploadMediaDB"))
            throw new RealmMigrationNeededException(transaction.getPath(), "The UploadMediaDB class is missing from the schema for this Realm.");
        Table table = transaction.getTable("class_UploadMediaDB");
        // The count must equal nine exactly, so an extra column fails here just as a missing one
        // does.
        if(table.getColumnCount() != 9L)
            throw new RealmMigrationNeededException(transaction.getPath(), (new StringBuilder()).append("Field count does not match - expected 9 but was ").append(table.getColumnCount()).toString());
        // A name-to-type map of the nine columns, so each field check below is a lookup by name
        // and does not depend on column order.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for(long columnIndex = 0L; columnIndex < 9L; columnIndex++)
            columnTypes.put(table.getColumnName(columnIndex), table.getColumnType(columnIndex));

        // The nullability checks below take their column indices from this object, while the
        // presence and type checks use the name map.
        UploadMediaDBColumnInfo columnInfo = new UploadMediaDBColumnInfo(transaction.getPath(), table);
        if(!columnTypes.containsKey("_id"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field '_id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("_id") != RealmFieldType.STRING)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field '_id' in existing Realm file.");
        // String fields must be nullable columns, matching the true flag that initTable passes
        // when it creates them.
        if(!table.isColumnNullable(columnInfo._idIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field '_id' is required. Either set @Required to field '_id' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        // Only _id is required to carry a search index, matching the single addSearchIndex call in
        // initTable.
        if(!table.hasSearchIndex(table.getColumnIndex("_id")))
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field '_id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        if(!columnTypes.containsKey("state"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'state' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("state") != RealmFieldType.STRING)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'state' in existing Realm file.");
        if(!table.isColumnNullable(columnInfo.stateIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'state' is required. Either set @Required to field 'state' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        if(!columnTypes.containsKey("data"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'data' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("data") != RealmFieldType.STRING)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'data' in existing Realm file.");
        if(!table.isColumnNullable(columnInfo.dataIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'data' is required. Either set @Required to field 'data' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        if(!columnTypes.containsKey("type"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'type' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("type") != RealmFieldType.STRING)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'type' in existing Realm file.");
        if(!table.isColumnNullable(columnInfo.typeIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'type' is required. Either set @Required to field 'type' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        if(!columnTypes.containsKey("ratio"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'ratio' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("ratio") != RealmFieldType.DOUBLE)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'ratio' in existing Realm file.");
        // ratio and created hold Java primitives, so their columns must be non-nullable; a
        // nullable column is rejected even when its type matches.
        if(table.isColumnNullable(columnInfo.ratioIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'ratio' does support null values in the existing Realm file. Use corresponding boxed type for field 'ratio' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        if(!columnTypes.containsKey("created"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'created' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("created") != RealmFieldType.INTEGER)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'created' in existing Realm file.");
        if(table.isColumnNullable(columnInfo.createdIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'created' does support null values in the existing Realm file. Use corresponding boxed type for field 'created' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        if(!columnTypes.containsKey("path"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'path' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("path") != RealmFieldType.STRING)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'path' in existing Realm file.");
        if(!table.isColumnNullable(columnInfo.pathIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'path' is required. Either set @Required to field 'path' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        if(!columnTypes.containsKey("mid"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'mid' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("mid") != RealmFieldType.STRING)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'mid' in existing Realm file.");
        if(!table.isColumnNullable(columnInfo.midIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'mid' is required. Either set @Required to field 'mid' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        if(!columnTypes.containsKey("tid"))
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'tid' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        if(columnTypes.get("tid") != RealmFieldType.STRING)
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'tid' in existing Realm file.");
        if(!table.isColumnNullable(columnInfo.tidIndex))
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'tid' is required. Either set @Required to field 'tid' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        else
            return columnInfo;
    }

    /**
     * The same class_ prefixed literal appears in validateTable and initTable, so a rename has to
     * change all three together.
     */
    public static String getTableName()
    {
        return "class_UploadMediaDB";
    }

    /**
     * Returns the unmodifiable list built in the static block, with names in field declaration
     * order; callers cannot modify it.
     */
    public static List<String> getFieldNames()
    {
        return FIELD_NAMES;
    }

    /**
     * Creates the table and its nine columns only when hasTable reports it absent, then returns
     * it. An existing table is returned as found with no layout check, which validateTable
     * performs separately.
     */
    public static Table initTable(ImplicitTransaction transaction)
    {
        Table table;
        if(!transaction.hasTable("class_UploadMediaDB"))
        {
            // getTable is relied on here to produce the table that hasTable has just reported
            // missing, so the columns below are added to a new, empty table.
            table = transaction.getTable("class_UploadMediaDB");
            // The third argument is the nullable flag: true for the seven string columns and false
            // for ratio and created, the same split that validateTable enforces.
            table.addColumn(RealmFieldType.STRING, "_id", true);
            table.addColumn(RealmFieldType.STRING, "state", true);
            table.addColumn(RealmFieldType.STRING, "data", true);
            table.addColumn(RealmFieldType.STRING, "type", true);
            table.addColumn(RealmFieldType.DOUBLE, "ratio", false);
            table.addColumn(RealmFieldType.INTEGER, "created", false);
            table.addColumn(RealmFieldType.STRING, "path", true);
            table.addColumn(RealmFieldType.STRING, "mid", true);
            table.addColumn(RealmFieldType.STRING, "tid", true);
            // Indexing _id matches the search-index check that validateTable applies to that
            // column.
            table.addSearchIndex(table.getColumnIndex("_id"));
            table.setPrimaryKey("");
        } else
        {
            table = transaction.getTable("class_UploadMediaDB");
        }
        return table;
    }

    /**
     * Always creates a new row first, then writes only the fields whose keys are present in json;
     * absent keys are not written. An explicit JSON null clears a string field, but for ratio or
     * created it throws IllegalArgumentException, and by then the row has already been created.
     */
    public static UploadMediaDB createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException
    {
        UploadMediaDB obj = realm.createObject(UploadMediaDB.class);
        if(json.has("_id"))
        {
            if(json.isNull("_id"))
                obj.set_id(null);
            else
                obj.set_id(json.getString("_id"));
        }
        if(json.has("state"))
        {
            if(json.isNull("state"))
                obj.setState(null);
            else
                obj.setState(json.getString("state"));
        }
        if(json.has("data"))
        {
            if(json.isNull("data"))
                obj.setData(null);
            else
                obj.setData(json.getString("data"));
        }
        if(json.has("type"))
        {
            if(json.isNull("type"))
                obj.setType(null);
            else
                obj.setType(json.getString("type"));
        }
        if(json.has("ratio"))
        {
            if(json.isNull("ratio"))
                throw new IllegalArgumentException("Trying to set non-nullable field ratio to null.");
            // getDouble coerces numeric strings as org.json does, so "ratio": "1.5" stores 1.5; a
            // value that is not numeric throws JSONException.
            obj.setRatio(json.getDouble("ratio"));
        }
        if(json.has("created"))
        {
            if(json.isNull("created"))
                throw new IllegalArgumentException("Trying to set non-nullable field created to null.");
            // getLong also coerces, so a JSON number such as 12.9 is stored as 12.
            obj.setCreated(json.getLong("created"));
        }
        if(json.has("path"))
        {
            if(json.isNull("path"))
                obj.setPath(null);
            else
                obj.setPath(json.getString("path"));
        }
        if(json.has("mid"))
        {
            if(json.isNull("mid"))
                obj.setMid(null);
            else
                obj.setMid(json.getString("mid"));
        }
        if(json.has("tid"))
        {
            if(json.isNull("tid"))
                obj.setTid(null);
            else
                obj.setTid(json.getString("tid"));
        }
        return obj;
    }

    /**
     * Reads one JSON object from reader into a newly created row and accepts keys in any order.
     * Each known key sets its field and any other key has its value skipped. The reader must be
     * positioned at the start of an object, and on a normal return it has consumed that object's
     * closing brace.
     */
    public static UploadMediaDB createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException
    {
        UploadMediaDB obj = realm.createObject(UploadMediaDB.class);
        reader.beginObject();
        // A key that appears twice is applied each time, so its last occurrence wins.
        while(reader.hasNext())
        {
            String name = reader.nextName();
            if(name.equals("_id"))
            {
                // peek separates a JSON null from a string value; the null token is consumed with
                // skipValue so the reader moves past it before the field is cleared.
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    obj.set_id(null);
                } else
                {
                    obj.set_id(reader.nextString());
                }
            } else
            if(name.equals("state"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    obj.setState(null);
                } else
                {
                    obj.setState(reader.nextString());
                }
            } else
            if(name.equals("data"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    obj.setData(null);
                } else
                {
                    obj.setData(reader.nextString());
                }
            } else
            if(name.equals("type"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    obj.setType(null);
                } else
                {
                    obj.setType(reader.nextString());
                }
            } else
            if(name.equals("ratio"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    // The null token is consumed before the throw, but the exception still leaves
                    // the reader inside the object and the created row in the Realm.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field ratio to null.");
                }
                // Android's JsonReader also accepts a quoted numeric string here, so "1.5" in
                // quotes is read as 1.5.
                obj.setRatio(reader.nextDouble());
            } else
            if(name.equals("created"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field created to null.");
                }
                obj.setCreated(reader.nextLong());
            } else
            if(name.equals("path"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    obj.setPath(null);
                } else
                {
                    obj.setPath(reader.nextString());
                }
            } else
            if(name.equals("mid"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    obj.setMid(null);
                } else
                {
                    obj.setMid(reader.nextString());
                }
            } else
            if(name.equals("tid"))
            {
                if(reader.peek() == JsonToken.NULL)
                {
                    reader.skipValue();
                    obj.setTid(null);
                } else
                {
                    obj.setTid(reader.nextString());
                }
            } else
            {
                // An unknown key's entire value is skipped, including any nested object or array,
                // so extra JSON fields do not disturb parsing of the known ones.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Each getter checks that the Realm is still usable and then reads the row at the column index
     * held in columnInfo; string columns are nullable, so string getters may return null.
     */
    @Override
    public String get_id()
    {
        realm.checkIfValid();
        return row.getString(columnInfo._idIndex);
    }

    @Override
    public String getData()
    {
        realm.checkIfValid();
        return row.getString(columnInfo.dataIndex);
    }

    @Override
    public String getMid()
    {
        realm.checkIfValid();
        return row.getString(columnInfo.midIndex);
    }

    @Override
    public String getPath()
    {
        realm.checkIfValid();
        return row.getString(columnInfo.pathIndex);
    }

    /**
     * A primitive return type matches the non-nullable ratio column, so no null case exists here.
     */
    @Override
    public double getRatio()
    {
        realm.checkIfValid();
        return row.getDouble(columnInfo.ratioIndex);
    }

    @Override
    public String getState()
    {
        realm.checkIfValid();
        return row.getString(columnInfo.stateIndex);
    }

    @Override
    public String getTid()
    {
        realm.checkIfValid();
        return row.getString(columnInfo.tidIndex);
    }

    @Override
    public String getType()
    {
        realm.checkIfValid();
        return row.getString(columnInfo.typeIndex);
    }

    /**
     * String setters route null to setNull on the column instead of passing it to setString;
     * because these columns are nullable, this stores a real null.
     */
    @Override
    public void set_id(String value)
    {
        realm.checkIfValid();
        if(value == null)
        {
            row.setNull(columnInfo._idIndex);
            return;
        } else
        {
            row.setString(columnInfo._idIndex, value);
            return;
        }
    }

    @Override
    public void setData(String value)
    {
        realm.checkIfValid();
        if(value == null)
        {
            row.setNull(columnInfo.dataIndex);
            return;
        } else
        {
            row.setString(columnInfo.dataIndex, value);
            return;
        }
    }

    @Override
    public void setMid(String value)
    {
        realm.checkIfValid();
        if(value == null)
        {
            row.setNull(columnInfo.midIndex);
            return;
        } else
        {
            row.setString(columnInfo.midIndex, value);
            return;
        }
    }

    @Override
    public void setPath(String value)
    {
        realm.checkIfValid();
        if(value == null)
        {
            row.setNull(columnInfo.pathIndex);
            return;
        } else
        {
            row.setString(columnInfo.pathIndex, value);
            return;
        }
    }

    /**
     * No null branch is needed, because a double cannot be null and the column was created
     * non-nullable.
     */
    @Override
    public void setRatio(double value)
    {
        realm.checkIfValid();
        row.setDouble(columnInfo.ratioIndex, value);
    }

    @Override
    public void setState(String value)
    {
        realm.checkIfValid();
        if(value == null)
        {
            row.setNull(columnInfo.stateIndex);
            return;
        } else
        {
            row.setString(columnInfo.stateIndex, value);
            return;
        }
    }

    @Override
    public void setTid(String value)
    {
        realm.checkIfValid();
        if(value == null)
        {
            row.setNull(columnInfo.tidIndex);
            return;
        } else
        {
            row.setString(columnInfo.tidIndex, value);
            return;
        }
    }

    @Override
    public void setType(String value)
    {
        realm.checkIfValid();
        if(value == null)
        {
            row.setNull(columnInfo.typeIndex);
            return;
        } else
        {
            row.setString(columnInfo.typeIndex, value);
            return;
        }
    }

    /**
     * Reads the non-nullable integer column as a primitive long.
     */
    @Override
    public long getCreated()
    {
        realm.checkIfValid();
        return row.getLong(columnInfo.createdIndex);
    }

    /**
     * Like setRatio, this writes a primitive straight to a non-nullable column, so there is no
     * null case.
     */
    @Override
    public void setCreated(long value)
    {
        realm.checkIfValid();
        row.setLong(columnInfo.createdIndex, value);
    }

    /**
     * Checks isValid first and returns a fixed marker for an invalid object, so the getters' own
     * validity checks are never reached in that case. Otherwise the output has a shape such as
     * UploadMediaDB = [{_id:a1},{state:null},...,{tid:t7}], with null strings written as the word
     * null.
     */
    @Override
    public String toString()
    {
        if(!isValid())
            return "Invalid object";
        StringBuilder stringBuilder = (new StringBuilder()).append("UploadMediaDB = [");
        stringBuilder.append("{_id:");
        if(get_id() != null)
            stringBuilder.append(get_id());
        else
            stringBuilder.append("null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{state:");
        if(getState() != null)
            stringBuilder.append(getState());
        else
            stringBuilder.append("null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{data:");
        if(getData() != null)
            stringBuilder.append(getData());
        else
            stringBuilder.append("null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        if(getType() != null)
            stringBuilder.append(getType());
        else
            stringBuilder.append("null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ratio:");
        stringBuilder.append(getRatio());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{created:");
        stringBuilder.append(getCreated());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{path:");
        if(getPath() != null)
            stringBuilder.append(getPath());
        else
            stringBuilder.append("null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{mid:");
        if(getMid() != null)
            stringBuilder.append(getMid());
        else
            stringBuilder.append("null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{tid:");
        if(getTid() != null)
            stringBuilder.append(getTid());
        else
            stringBuilder.append("null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes the identity of the stored row rather than its field values: the Realm path, the
     * table name and the row index, combined with the 17 and 31 multiplier scheme. The index is
     * folded to an int by XORing its high and low halves; row index 5, for example, contributes 5,
     * since its high half is 0. Two proxies for the same row hash alike, which is consistent with
     * equals.
     */
    @Override
    public int hashCode()
    {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();
        int result = 17;
        result = 31 * result + (realmName != null ? realmName.hashCode() : 0);
        result = 31 * result + (tableName != null ? tableName.hashCode() : 0);
        result = 31 * result + (int)(rowIndex ^ rowIndex >>> 32);
        return result;
    }

    /**
     * Two proxies are equal when they refer to the same row index in the same table of a Realm
     * with the same path; field values are not compared. The exact getClass test means a plain
     * UploadMediaDB never equals a proxy, and a null path or table name matches only another null.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;
        UploadMediaDBRealmProxy other = (UploadMediaDBRealmProxy)obj;
        String path = realm.getPath();
        String otherPath = other.realm.getPath();
        if(path != null ? !path.equals(otherPath) : otherPath != null)
            return false;
        String tableName = row.getTable().getName();
        String otherTableName = other.row.getTable().getName();
        if(tableName != null ? !tableName.equals(otherTableName) : otherTableName != null)
            return false;
        return row.getIndex() == other.row.getIndex();
    }

    /**
     * Built once in the static block below and shared by every instance through getFieldNames.
     */
    private static final List<String> FIELD_NAMES;
    /**
     * Set once in the constructor; every accessor takes its column indices from this object.
     */
    private final UploadMediaDBColumnInfo columnInfo;

    static 
    {
        // Names are added in the same order in which initTable creates the columns.
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("_id");
        fieldNames.add("state");
        fieldNames.add("data");
        fieldNames.add("type");
        fieldNames.add("ratio");
        fieldNames.add("created");
        fieldNames.add("path");
        fieldNames.add("mid");
        fieldNames.add("tid");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }
}
