// Stand-in for Realm 0.87's io.realm.internal.Table (Realm is not served): one model class of a
// store seen as a table. Its columns are the model's fields (so the schema calls of the proxies'
// initTable have nothing to add) and its rows are the stored objects.
package io.realm.internal;

import java.lang.reflect.Field;
import java.util.List;

import io.realm.RealmFieldType;
import io.realm.RealmObject;
import io.realm.RealmStore;

public class Table {
    public static final long NO_PRIMARY_KEY = -2;

    final RealmStore store;
    final Class<? extends RealmObject> clazz;
    private final List<Field> fields;

    public Table(RealmStore store, Class<? extends RealmObject> clazz) {
        this.store = store;
        this.clazz = clazz;
        this.fields = RealmStore.fields(clazz);
    }

    Field field(long columnIndex) {
        return fields.get((int) columnIndex);
    }

    public String getName() {
        return "class_" + clazz.getSimpleName();
    }

    public long getColumnCount() {
        return fields.size();
    }

    public String getColumnName(long columnIndex) {
        return field(columnIndex).getName();
    }

    public RealmFieldType getColumnType(long columnIndex) {
        return RealmStore.fieldType(field(columnIndex));
    }

    public long getColumnIndex(String columnName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isColumnNullable(long columnIndex) {
        return !field(columnIndex).getType().isPrimitive();
    }

    public boolean hasSearchIndex(long columnIndex) {
        return RealmStore.indexed(field(columnIndex));
    }

    public long getPrimaryKey() {
        Field primaryKey = RealmStore.primaryKey(clazz);
        return primaryKey == null ? NO_PRIMARY_KEY : fields.indexOf(primaryKey);
    }

    /** The columns are the model's fields already. */
    public long addColumn(RealmFieldType type, String name, boolean isNullable) {
        // Adds nothing and returns the existing field's index, or -1 when the model has no such
        // field, whereas Realm appends a new column and returns its index.
        return getColumnIndex(name);
    }

    public long addColumnLink(RealmFieldType type, String columnName, Table table) {
        return getColumnIndex(columnName);
    }

    /**
     * Empty here, whereas Realm builds a search index on the column.
     */
    public void addSearchIndex(long columnIndex) {
    }

    public void setPrimaryKey(String columnName) {
    }

    public Table getLinkTarget(long columnIndex) {
        Field field = field(columnIndex);
        Class<? extends RealmObject> target = field.getType() == io.realm.RealmList.class
                ? RealmStore.elementType(field) : (Class<? extends RealmObject>) field.getType();
        store.register(target);
        return new Table(store, target);
    }

    public boolean hasSameSchema(Table table) {
        return table.clazz == clazz;
    }

    public long findFirstLong(long columnIndex, long value) {
        List<RealmObject> rows = store.objects(clazz);
        for (int i = 0; i < rows.size(); i++) {
            Object cell = RealmStore.read(rows.get(i), field(columnIndex));
            if (cell != null && ((Number) cell).longValue() == value) {
                return i;
            }
        }
        return -1;
    }

    public Row getUncheckedRow(long index) {
        return new Row(this, store.object(clazz, index));
    }
}
