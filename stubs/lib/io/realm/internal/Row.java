// Stand-in for Realm 0.87's io.realm.internal.Row (Realm is not served): one stored object read and
// written column by column (a column is a model field, a link is the target's row index).
package io.realm.internal;

import java.lang.reflect.Field;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmStore;

public class Row {
    private final Table table;
    private final RealmObject object;

    public Row(Table table, RealmObject object) {
        this.table = table;
        this.object = object;
    }

    public Table getTable() {
        return table;
    }

    public long getIndex() {
        return table.store.indexOf(table.clazz, object);
    }

    private Object get(long columnIndex) {
        return RealmStore.read(object, table.field(columnIndex));
    }

    public String getString(long columnIndex) {
        return (String) get(columnIndex);
    }

    public long getLong(long columnIndex) {
        return ((Number) get(columnIndex)).longValue();
    }

    public boolean getBoolean(long columnIndex) {
        return (Boolean) get(columnIndex);
    }

    public double getDouble(long columnIndex) {
        return ((Number) get(columnIndex)).doubleValue();
    }

    public void setString(long columnIndex, String value) {
        RealmStore.write(object, table.field(columnIndex), value);
    }

    public void setLong(long columnIndex, long value) {
        Field field = table.field(columnIndex);
        Class<?> type = field.getType();
        // Narrows to int for int and Integer fields, so a value outside the int range wraps,
        // whereas a Realm integer column keeps the full long.
        RealmStore.write(object, field, type == int.class || type == Integer.class ? (Object) (int) value : (Object) value);
    }

    public void setBoolean(long columnIndex, boolean value) {
        RealmStore.write(object, table.field(columnIndex), value);
    }

    public void setDouble(long columnIndex, double value) {
        RealmStore.write(object, table.field(columnIndex), value);
    }

    public void setNull(long columnIndex) {
        RealmStore.write(object, table.field(columnIndex), null);
    }

    public boolean isNullLink(long columnIndex) {
        return get(columnIndex) == null;
    }

    public long getLink(long columnIndex) {
        RealmObject target = (RealmObject) get(columnIndex);
        return table.store.indexOf(target.getClass(), target);
    }

    public void setLink(long columnIndex, long value) {
        Table target = table.getLinkTarget(columnIndex);
        RealmStore.write(object, table.field(columnIndex), table.store.object(target.clazz, value));
    }

    public void nullifyLink(long columnIndex) {
        RealmStore.write(object, table.field(columnIndex), null);
    }

    public LinkView getLinkList(long columnIndex) {
        return new LinkView(table.getLinkTarget(columnIndex), (RealmList<RealmObject>) get(columnIndex));
    }
}
