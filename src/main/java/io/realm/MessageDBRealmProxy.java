/*
 * Binds the MessageDB model to a table named class_MessageDB in a Realm database, where each
 * accessor reads or writes one column of the object's current row after realm.checkIfValid has
 * confirmed the owning Realm can still be used. initTable creates the twelve columns when the
 * table is absent. validateTable checks an existing table's column count, names, types,
 * nullability and the _id search index, and returns the MessageDBColumnInfo whose column indices
 * every accessor relies on, so a proxy must be built with that info before any getter or setter
 * runs. Objects enter a Realm through the JSON object and JSON stream factories or through copy;
 * each creates a row with realm.createObject and then fills it field by field. createDetachedCopy
 * goes the other way, into a plain MessageDB, and equality and hashing depend on Realm path, table
 * name and row index rather than on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.syvavia.Models.MessageDB;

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

public class MessageDBRealmProxy extends MessageDB
    implements RealmObjectProxy {

    /**
     * Holds the column position of each MessageDB field in one table. Positions are looked up by
     * name once, so accessors can address columns by index, and the same positions are also
     * registered by field name through setIndicesMap.
     */
    static final class MessageDBColumnInfo extends ColumnInfo {
        /**
         * Each index is the column position that getValidColumnIndex returned for the field named
         * in the constructor; it stays fixed for the life of this info object.
         */
        public final long _idIndex;
        public final long tidIndex;
        public final long uidIndex;
        public final long gidIndex;
        public final long typeIndex;
        public final long dataIndex;
        public final long threadSegmentIndex;
        public final long createdIndex;
        public final long lastEditedIndex;
        public final long deletedIndex;
        public final long ratioIndex;
        public final long syncStateIndex;

        /**
         * Resolves the twelve fields by name against the given table, in the same order as
         * FIELD_NAMES, passing the Realm path and the class name with each field name. The map is
         * presized for exactly those twelve entries.
         */
        MessageDBColumnInfo(String path, Table table) {
            Map<String, Long> indicesMap = new HashMap<String, Long>(12);
            // Each index is stored both in its own final field for direct access and in the name
            // map, so both views always agree.
            this._idIndex = getValidColumnIndex(path, table, "MessageDB", "_id");
            indicesMap.put("_id", _idIndex);
            this.tidIndex = getValidColumnIndex(path, table, "MessageDB", "tid");
            indicesMap.put("tid", tidIndex);
            this.uidIndex = getValidColumnIndex(path, table, "MessageDB", "uid");
            indicesMap.put("uid", uidIndex);
            this.gidIndex = getValidColumnIndex(path, table, "MessageDB", "gid");
            indicesMap.put("gid", gidIndex);
            this.typeIndex = getValidColumnIndex(path, table, "MessageDB", "type");
            indicesMap.put("type", typeIndex);
            this.dataIndex = getValidColumnIndex(path, table, "MessageDB", "data");
            indicesMap.put("data", dataIndex);
            this.threadSegmentIndex = getValidColumnIndex(path, table, "MessageDB", "threadSegment");
            indicesMap.put("threadSegment", threadSegmentIndex);
            this.createdIndex = getValidColumnIndex(path, table, "MessageDB", "created");
            indicesMap.put("created", createdIndex);
            this.lastEditedIndex = getValidColumnIndex(path, table, "MessageDB", "lastEdited");
            indicesMap.put("lastEdited", lastEditedIndex);
            this.deletedIndex = getValidColumnIndex(path, table, "MessageDB", "deleted");
            indicesMap.put("deleted", deletedIndex);
            this.ratioIndex = getValidColumnIndex(path, table, "MessageDB", "ratio");
            indicesMap.put("ratio", ratioIndex);
            this.syncStateIndex = getValidColumnIndex(path, table, "MessageDB", "syncState");
            indicesMap.put("syncState", syncStateIndex);

            // Hands the name-to-index map to the ColumnInfo base, so the same positions can also
            // be looked up by field name.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Set once in the constructor and used by every accessor. It must describe the table behind
     * the inherited row, or reads and writes would address the wrong columns.
     */
    private final MessageDBColumnInfo columnInfo;
    /**
     * Field names in declaration order, wrapped unmodifiable so that callers of getFieldNames
     * cannot alter the shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("_id");
        fieldNames.add("tid");
        fieldNames.add("uid");
        fieldNames.add("gid");
        fieldNames.add("type");
        fieldNames.add("data");
        fieldNames.add("threadSegment");
        fieldNames.add("created");
        fieldNames.add("lastEdited");
        fieldNames.add("deleted");
        fieldNames.add("ratio");
        fieldNames.add("syncState");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The ColumnInfo argument must really be a MessageDBColumnInfo, such as the one validateTable
     * returns; any other subtype makes this cast throw ClassCastException.
     */
    MessageDBRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (MessageDBColumnInfo) columnInfo;
    }

    /**
     * Every accessor first calls checkIfValid on the inherited realm, so use after the Realm
     * becomes unusable raises instead of reading the row. The String getters can return null
     * because initTable creates those columns nullable.
     */
    public String get_id() {
        realm.checkIfValid();
        return row.getString(columnInfo._idIndex);
    }

    /**
     * A null value goes to setNull and returns early, so setString only ever receives a non-null
     * string. The tid, uid, gid, type and data setters follow the same pattern.
     */
    public void set_id(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo._idIndex);
            return;
        }
        row.setString(columnInfo._idIndex, value);
    }

    public String getTid() {
        realm.checkIfValid();
        return row.getString(columnInfo.tidIndex);
    }

    public void setTid(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.tidIndex);
            return;
        }
        row.setString(columnInfo.tidIndex, value);
    }

    public String getUid() {
        realm.checkIfValid();
        return row.getString(columnInfo.uidIndex);
    }

    public void setUid(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.uidIndex);
            return;
        }
        row.setString(columnInfo.uidIndex, value);
    }

    public String getGid() {
        realm.checkIfValid();
        return row.getString(columnInfo.gidIndex);
    }

    public void setGid(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.gidIndex);
            return;
        }
        row.setString(columnInfo.gidIndex, value);
    }

    public String getType() {
        realm.checkIfValid();
        return row.getString(columnInfo.typeIndex);
    }

    public void setType(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.typeIndex);
            return;
        }
        row.setString(columnInfo.typeIndex, value);
    }

    public String getData() {
        realm.checkIfValid();
        return row.getString(columnInfo.dataIndex);
    }

    public void setData(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.dataIndex);
            return;
        }
        row.setString(columnInfo.dataIndex, value);
    }

    /**
     * The long, boolean and double columns are created non-nullable, so their accessors take and
     * return primitives and have no null branch.
     */
    public long getThreadSegment() {
        realm.checkIfValid();
        return row.getLong(columnInfo.threadSegmentIndex);
    }

    public void setThreadSegment(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.threadSegmentIndex, value);
    }

    public long getCreated() {
        realm.checkIfValid();
        return row.getLong(columnInfo.createdIndex);
    }

    public void setCreated(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.createdIndex, value);
    }

    public long getLastEdited() {
        realm.checkIfValid();
        return row.getLong(columnInfo.lastEditedIndex);
    }

    public void setLastEdited(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.lastEditedIndex, value);
    }

    public boolean isDeleted() {
        realm.checkIfValid();
        return row.getBoolean(columnInfo.deletedIndex);
    }

    public void setDeleted(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.deletedIndex, value);
    }

    public double getRatio() {
        realm.checkIfValid();
        return row.getDouble(columnInfo.ratioIndex);
    }

    public void setRatio(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.ratioIndex, value);
    }

    /**
     * The column stores a long, and the cast keeps only its low 32 bits: a stored 4294967297 would
     * read back as 1. Values written through setSyncState come from an int, so they round-trip
     * exactly.
     */
    public int getSyncState() {
        realm.checkIfValid();
        return (int) row.getLong(columnInfo.syncStateIndex);
    }

    /**
     * The int widens to long without loss, which is why getSyncState can narrow it back safely for
     * values written here.
     */
    public void setSyncState(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.syncStateIndex, value);
    }

    /**
     * Builds the schema only when the table does not exist yet. An existing table is returned as
     * is, without looking at its columns; checking those is validateTable's job.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_MessageDB")) {
            Table table = transaction.getTable("class_MessageDB");
            // The third addColumn argument marks the column nullable. It is true for the six
            // String fields and false for the six numeric and boolean ones, and validateTable
            // later enforces the same split.
            table.addColumn(RealmFieldType.STRING, "_id", true);
            table.addColumn(RealmFieldType.STRING, "tid", true);
            table.addColumn(RealmFieldType.STRING, "uid", true);
            table.addColumn(RealmFieldType.STRING, "gid", true);
            table.addColumn(RealmFieldType.STRING, "type", true);
            table.addColumn(RealmFieldType.STRING, "data", true);
            table.addColumn(RealmFieldType.INTEGER, "threadSegment", false);
            table.addColumn(RealmFieldType.INTEGER, "created", false);
            table.addColumn(RealmFieldType.INTEGER, "lastEdited", false);
            table.addColumn(RealmFieldType.BOOLEAN, "deleted", false);
            table.addColumn(RealmFieldType.DOUBLE, "ratio", false);
            table.addColumn(RealmFieldType.INTEGER, "syncState", false);
            // The _id column gets a search index, and validateTable rejects a stored table whose
            // _id column lacks one.
            table.addSearchIndex(table.getColumnIndex("_id"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_MessageDB");
    }

    /**
     * Compares a stored table with the model and throws RealmMigrationNeededException, carrying
     * the Realm path, at the first mismatch. The checks run in this order: table present, exactly
     * twelve columns, then for each field its presence, type and nullability, and for _id also its
     * search index.
     */
    public static MessageDBColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_MessageDB")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The MessageDB class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_MessageDB");
        // The count check comes first so the loop below only reads columns 0 through 11. A table
        // with 11 or 13 columns fails here before any name is examined.
        if (table.getColumnCount() != 12) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 12 but was " + table.getColumnCount());
        }
        // Maps each stored column name to its type, so the checks below test by name and do not
        // depend on the order of the stored columns.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < 12; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks because isColumnNullable needs the resolved column
        // indices rather than names.
        final MessageDBColumnInfo columnInfo = new MessageDBColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("_id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field '_id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("_id") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field '_id' in existing Realm file.");
        }
        // String fields must be nullable in the stored table, which matches the true flag
        // initTable passes to addColumn.
        if (!table.isColumnNullable(columnInfo._idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field '_id' is required. Either set @Required to field '_id' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("_id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field '_id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }

        if (!columnTypes.containsKey("tid")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'tid' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("tid") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'tid' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.tidIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'tid' is required. Either set @Required to field 'tid' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("uid")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'uid' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("uid") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'uid' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.uidIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'uid' is required. Either set @Required to field 'uid' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("gid")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'gid' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("gid") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'gid' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.gidIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'gid' is required. Either set @Required to field 'gid' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("type")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'type' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("type") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'type' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.typeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'type' is required. Either set @Required to field 'type' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("data")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'data' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("data") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'data' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.dataIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'data' is required. Either set @Required to field 'data' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("threadSegment")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'threadSegment' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("threadSegment") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'threadSegment' in existing Realm file.");
        }
        // For the primitive fields the rule is reversed: a nullable stored column is rejected,
        // because the long, boolean, double and int accessors cannot represent null.
        if (table.isColumnNullable(columnInfo.threadSegmentIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'threadSegment' does support null values in the existing Realm file. Use corresponding boxed type for field 'threadSegment' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("created")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'created' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("created") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'created' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.createdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'created' does support null values in the existing Realm file. Use corresponding boxed type for field 'created' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("lastEdited")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lastEdited' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("lastEdited") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'lastEdited' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.lastEditedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'lastEdited' does support null values in the existing Realm file. Use corresponding boxed type for field 'lastEdited' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("deleted")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'deleted' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("deleted") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'deleted' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.deletedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'deleted' does support null values in the existing Realm file. Use corresponding boxed type for field 'deleted' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("ratio")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'ratio' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("ratio") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'ratio' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.ratioIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'ratio' does support null values in the existing Realm file. Use corresponding boxed type for field 'ratio' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("syncState")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'syncState' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("syncState") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'syncState' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.syncStateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'syncState' does support null values in the existing Realm file. Use corresponding boxed type for field 'syncState' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        // Reached only after all twelve fields pass their checks; this is the info the proxy
        // constructor expects.
        return columnInfo;
    }

    /**
     * Returns the same table name that initTable and validateTable open.
     */
    public static String getTableName() {
        return "class_MessageDB";
    }

    /**
     * Returns the shared unmodifiable list itself, so every caller gets the same instance.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Creates a new row and then copies in only the keys the JSONObject contains, so absent keys
     * keep the new row's default values. For the six String fields a JSON null stores null. For
     * the six primitive fields a JSON null throws IllegalArgumentException, and because fields are
     * applied in a fixed order, any fields handled before the throw are already written to the new
     * row.
     */
    public static MessageDB createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The row is created before any key is read, so a later failure still leaves this row in
        // the Realm, partly filled.
        MessageDB obj = realm.createObject(MessageDB.class);
        if (json.has("_id")) {
            if (json.isNull("_id")) {
                obj.set_id(null);
            } else {
                obj.set_id(json.getString("_id"));
            }
        }
        if (json.has("tid")) {
            if (json.isNull("tid")) {
                obj.setTid(null);
            } else {
                obj.setTid(json.getString("tid"));
            }
        }
        if (json.has("uid")) {
            if (json.isNull("uid")) {
                obj.setUid(null);
            } else {
                obj.setUid(json.getString("uid"));
            }
        }
        if (json.has("gid")) {
            if (json.isNull("gid")) {
                obj.setGid(null);
            } else {
                obj.setGid(json.getString("gid"));
            }
        }
        if (json.has("type")) {
            if (json.isNull("type")) {
                obj.setType(null);
            } else {
                obj.setType(json.getString("type"));
            }
        }
        if (json.has("data")) {
            if (json.isNull("data")) {
                obj.setData(null);
            } else {
                obj.setData(json.getString("data"));
            }
        }
        if (json.has("threadSegment")) {
            if (json.isNull("threadSegment")) {
                throw new IllegalArgumentException("Trying to set non-nullable field threadSegment to null.");
            } else {
                // A value that org.json cannot convert to long makes getLong throw JSONException.
                // Like the IllegalArgumentException above, this leaves the fields handled earlier
                // already written.
                obj.setThreadSegment(json.getLong("threadSegment"));
            }
        }
        if (json.has("created")) {
            if (json.isNull("created")) {
                throw new IllegalArgumentException("Trying to set non-nullable field created to null.");
            } else {
                obj.setCreated(json.getLong("created"));
            }
        }
        if (json.has("lastEdited")) {
            if (json.isNull("lastEdited")) {
                throw new IllegalArgumentException("Trying to set non-nullable field lastEdited to null.");
            } else {
                obj.setLastEdited(json.getLong("lastEdited"));
            }
        }
        if (json.has("deleted")) {
            if (json.isNull("deleted")) {
                throw new IllegalArgumentException("Trying to set non-nullable field deleted to null.");
            } else {
                obj.setDeleted(json.getBoolean("deleted"));
            }
        }
        if (json.has("ratio")) {
            if (json.isNull("ratio")) {
                throw new IllegalArgumentException("Trying to set non-nullable field ratio to null.");
            } else {
                obj.setRatio(json.getDouble("ratio"));
            }
        }
        if (json.has("syncState")) {
            if (json.isNull("syncState")) {
                throw new IllegalArgumentException("Trying to set non-nullable field syncState to null.");
            } else {
                // getInt goes through org.json's conversion, and the result then passes through
                // setSyncState, which widens it back to a long for storage.
                obj.setSyncState(json.getInt("syncState"));
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream and applies fields in the order they appear, not in a
     * fixed order. A key that appears twice is applied twice, so its last value wins. Unknown keys
     * are skipped so the reader always stays positioned at the next name.
     */
    public static MessageDB createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        MessageDB obj = realm.createObject(MessageDB.class);
        // Requires the reader to be positioned at the start of an object; beginObject fails on any
        // other token.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("_id")) {
                // Peeking first matters: nextString on a NULL token would throw, so the null is
                // consumed with skipValue and null is stored explicitly.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.set_id(null);
                } else {
                    obj.set_id(reader.nextString());
                }
            } else if (name.equals("tid")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setTid(null);
                } else {
                    obj.setTid(reader.nextString());
                }
            } else if (name.equals("uid")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setUid(null);
                } else {
                    obj.setUid(reader.nextString());
                }
            } else if (name.equals("gid")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setGid(null);
                } else {
                    obj.setGid(reader.nextString());
                }
            } else if (name.equals("type")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setType(null);
                } else {
                    obj.setType(reader.nextString());
                }
            } else if (name.equals("data")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setData(null);
                } else {
                    obj.setData(reader.nextString());
                }
            } else if (name.equals("threadSegment")) {
                if (reader.peek() == JsonToken.NULL) {
                    // skipValue consumes the null token before the exception is raised. The
                    // enclosing object has not been ended, so the reader is left inside it.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field threadSegment to null.");
                } else {
                    // nextLong fails if the token cannot be read as a long, for example a
                    // fractional number, and the row keeps the fields already applied.
                    obj.setThreadSegment(reader.nextLong());
                }
            } else if (name.equals("created")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field created to null.");
                } else {
                    obj.setCreated(reader.nextLong());
                }
            } else if (name.equals("lastEdited")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field lastEdited to null.");
                } else {
                    obj.setLastEdited(reader.nextLong());
                }
            } else if (name.equals("deleted")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field deleted to null.");
                } else {
                    obj.setDeleted(reader.nextBoolean());
                }
            } else if (name.equals("ratio")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field ratio to null.");
                } else {
                    obj.setRatio(reader.nextDouble());
                }
            } else if (name.equals("syncState")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field syncState to null.");
                } else {
                    obj.setSyncState(reader.nextInt());
                }
            } else {
                // Keys the model does not know are skipped whole by skipValue, including nested
                // objects or arrays.
                reader.skipValue();
            }
        }
        // endObject succeeds because the loop reads or skips every value, leaving no unconsumed
        // pair before the closing brace.
        reader.endObject();
        return obj;
    }

    /**
     * Returns the object itself when it already belongs to a Realm whose path equals the target's
     * path. Otherwise, including a standalone object whose realm field is null, its values are
     * copied into a new row through copy.
     */
    public static MessageDB copyOrUpdate(Realm realm, MessageDB object, boolean update, Map<RealmObject,
        RealmObjectProxy> cache) {
        // The null check on object.realm must come first; getPath is only called on an object that
        // is attached to some Realm.
        return object.realm != null && object.realm.getPath().equals(realm.getPath())
            ? object
            : copy(realm, object, update, cache);
    }

    /**
     * Creates a new row and copies all twelve values from newObject through its getters, so a
     * managed source must still be valid at this point. The resulting copy is registered in cache
     * under the source object.
     */
    public static MessageDB copy(Realm realm, MessageDB newObject, boolean update, Map<RealmObject,
        RealmObjectProxy> cache) {
        // The cache entry is stored before any field is copied, so the mapping exists even if a
        // later getter or setter throws.
        MessageDB realmObject = realm.createObject(MessageDB.class);
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.set_id(newObject.get_id());
        realmObject.setTid(newObject.getTid());
        realmObject.setUid(newObject.getUid());
        realmObject.setGid(newObject.getGid());
        realmObject.setType(newObject.getType());
        realmObject.setData(newObject.getData());
        realmObject.setThreadSegment(newObject.getThreadSegment());
        realmObject.setCreated(newObject.getCreated());
        realmObject.setLastEdited(newObject.getLastEdited());
        realmObject.setDeleted(newObject.isDeleted());
        realmObject.setRatio(newObject.getRatio());
        realmObject.setSyncState(newObject.getSyncState());
        return realmObject;
    }

    /**
     * Builds a plain MessageDB holding the row's values, or returns null when realmObject is null
     * or currentDepth exceeds maxDepth. The cache keeps one standalone copy per source, together
     * with the shallowest depth it was produced at.
     */
    public static MessageDB createDetachedCopy(MessageDB realmObject, int currentDepth, int maxDepth, Map<RealmObject,
        CacheData<RealmObject>> cache) {
        MessageDB standaloneObject;
        // With maxDepth 2, a call at depth 3 returns null before the cache is consulted, and a
        // call at depth 2 proceeds.
        if (currentDepth <= maxDepth && realmObject != null) {
            CacheData<MessageDB> cachedObject = (CacheData) cache.get(realmObject);
            if (cachedObject != null) {
                // A copy cached at depth 2 is returned unchanged for a request at depth 3. A
                // request at depth 1 reuses the same object, lowers minDepth to 1 and copies the
                // fields again below.
                if (currentDepth >= cachedObject.minDepth) {
                    return cachedObject.object;
                } else {
                    standaloneObject = cachedObject.object;
                    cachedObject.minDepth = currentDepth;
                }
            } else {
                // A source seen for the first time gets a fresh MessageDB, cached at the current
                // depth before its fields are filled.
                standaloneObject = new MessageDB();
                cache.put(realmObject, new CacheData<RealmObject>(currentDepth, standaloneObject));
            }
            // Both a new copy and a cached copy refreshed at a shallower depth reach this point,
            // so the fields are always copied from the current row values.
            standaloneObject.set_id(realmObject.get_id());
            standaloneObject.setTid(realmObject.getTid());
            standaloneObject.setUid(realmObject.getUid());
            standaloneObject.setGid(realmObject.getGid());
            standaloneObject.setType(realmObject.getType());
            standaloneObject.setData(realmObject.getData());
            standaloneObject.setThreadSegment(realmObject.getThreadSegment());
            standaloneObject.setCreated(realmObject.getCreated());
            standaloneObject.setLastEdited(realmObject.getLastEdited());
            standaloneObject.setDeleted(realmObject.isDeleted());
            standaloneObject.setRatio(realmObject.getRatio());
            standaloneObject.setSyncState(realmObject.getSyncState());
            return standaloneObject;
        }
        return null;
    }

    /**
     * Checks validity first, because otherwise the getters would raise from checkIfValid. A valid
     * object renders as MessageDB = [{_id:a},{tid:null},...], with each field written as
     * {name:value}, pairs joined by commas, and null strings shown as the word null.
     */
    @Override
    public String toString() {
        // isValid lets an invalid object still be printed safely, for example in logs, instead of
        // throwing.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("MessageDB = [");
        stringBuilder.append("{_id:");
        // Each getter here is called twice, once for the null test and once for the value, and
        // each call reads the row again.
        stringBuilder.append(get_id() != null ? get_id() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{tid:");
        stringBuilder.append(getTid() != null ? getTid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uid:");
        stringBuilder.append(getUid() != null ? getUid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{gid:");
        stringBuilder.append(getGid() != null ? getGid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(getType() != null ? getType() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{data:");
        stringBuilder.append(getData() != null ? getData() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{threadSegment:");
        stringBuilder.append(getThreadSegment());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{created:");
        stringBuilder.append(getCreated());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastEdited:");
        stringBuilder.append(getLastEdited());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{deleted:");
        stringBuilder.append(isDeleted());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ratio:");
        stringBuilder.append(getRatio());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{syncState:");
        stringBuilder.append(getSyncState());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the Realm path, table name and row index with the usual 17 and 31 multipliers, so
     * two proxies on the same row hash alike whatever their field values, and the hash follows the
     * row index. For rowIndex 5 the last term adds 5, since 5 >>> 32 is 0 and 5 ^ 0 is 5.
     */
    @Override
    public int hashCode() {
        // Unlike the accessors, this does not call checkIfValid; it reads the path and the row's
        // table and index directly.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folding the high 32 bits into the low ones keeps large indices from losing their upper
        // half: index 4294967296 contributes 1 after the cast, where a plain int cast would give
        // 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Follows the same rule as hashCode, so equal objects always have equal hash codes. Two
     * proxies are equal when they have exactly the same class and share Realm path, table name and
     * row index. A plain MessageDB never equals a proxy, because getClass must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageDBRealmProxy aMessageDB = (MessageDBRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aMessageDB.realm.getPath();
        // This null-aware comparison treats two null paths as equal and a null path against a
        // non-null one as different. Table names are compared the same way below.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aMessageDB.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The row index is compared last; it only identifies the same row once path and table are
        // known to match.
        if (row.getIndex() != aMessageDB.row.getIndex()) return false;

        return true;
    }

}
