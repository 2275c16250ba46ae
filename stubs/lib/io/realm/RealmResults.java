// Stand-in for Realm 0.87's io.realm.RealmResults (Realm is not served): live results. Each read
// re-runs the query (and the sort) when the store changed since the last run, or always while a
// write transaction is open.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private String[] sortFields;
    private Sort[] sortOrders;
    private List<E> cache;
    private long cacheVersion;

    RealmResults(RealmQuery<E> query, String[] sortFields, Sort[] sortOrders) {
        this.query = query;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
    }

    List<E> snapshot() {
        RealmStore store = query.realm == null ? null : query.realm.store;
        List<E> current = cache;
        if (store != null && current != null && !store.inTransaction() && cacheVersion == store.version) {
            return current;
        }
        long version = store == null ? 0 : store.version;
        List<E> result = query.run();
        if (sortFields != null) {
            RealmQuery.sort(result, sortFields, sortOrders);
        }
        cacheVersion = version;
        cache = result;
        return result;
    }

    @Override
    public E get(int location) {
        return snapshot().get(location);
    }

    @Override
    public int size() {
        return snapshot().size();
    }

    public E first() {
        List<E> list = snapshot();
        if (list.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("No results were found.");
        }
        return list.get(0);
    }

    public E last() {
        List<E> list = snapshot();
        if (list.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("No results were found.");
        }
        return list.get(list.size() - 1);
    }

    /** Removes the object at this position from the Realm. */
    @Override
    public E remove(int location) {
        E object = snapshot().get(location);
        object.removeFromRealm();
        return object;
    }

    /** Removes every object of these results from the Realm. */
    @Override
    public void clear() {
        query.realm.store.checkWriting();
        query.realm.store.remove(new ArrayList<E>(snapshot()));
    }

    public boolean isValid() {
        return query.realm == null || !query.realm.isClosed();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(query.realm, query.clazz, new RealmQuery.Source<E>() {
            @Override
            public List<E> objects() {
                return new ArrayList<E>(snapshot());
            }
        });
    }

    public void sort(String fieldName) {
        sort(fieldName, Sort.ASCENDING);
    }

    public void sort(String fieldName, Sort sortOrder) {
        sortFields = new String[]{fieldName};
        sortOrders = new Sort[]{sortOrder};
        cache = null;
    }

    public Number sum(String fieldName) {
        return sum(snapshot(), fieldName);
    }

    public Number min(String fieldName) {
        return extreme(snapshot(), fieldName, -1);
    }

    public Number max(String fieldName) {
        return extreme(snapshot(), fieldName, 1);
    }

    public void addChangeListener(RealmChangeListener listener) {
        Realm.listenerRealm(query.realm).addOwnedListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener listener) {
        Realm.listenerRealm(query.realm).removeOwnedListener(this, listener);
    }

    public void removeChangeListeners() {
        Realm.listenerRealm(query.realm).removeOwnedListeners(this);
    }

    static Number sum(List<? extends RealmObject> objects, String fieldName) {
        boolean floating = false;
        long longSum = 0;
        double doubleSum = 0;
        for (RealmObject object : objects) {
            Object value = RealmQuery.values(object, fieldName).get(0);
            if (value instanceof Double || value instanceof Float) {
                floating = true;
            }
            if (value != null) {
                longSum += ((Number) value).longValue();
                doubleSum += ((Number) value).doubleValue();
            }
        }
        if (!floating && !objects.isEmpty()) {
            Field field = RealmStore.field(objects.get(0).getClass(), fieldName);
            floating = field.getType() == double.class || field.getType() == float.class;
        }
        return floating ? (Number) doubleSum : (Number) longSum;
    }

    /** The smallest (sign -1) or largest (sign 1) value, or null when there is none. */
    static Number extreme(List<? extends RealmObject> objects, String fieldName, int sign) {
        Number best = null;
        for (RealmObject object : objects) {
            Object value = RealmQuery.values(object, fieldName).get(0);
            if (value instanceof java.util.Date) {
                value = ((java.util.Date) value).getTime();
            }
            if (value != null && (best == null || Integer.signum(RealmQuery.compare(value, best)) == sign)) {
                best = (Number) value;
            }
        }
        if (best instanceof Integer || best instanceof Short || best instanceof Byte) {
            return best.longValue();
        }
        if (best instanceof Float) {
            return best.doubleValue();
        }
        return best;
    }
}
