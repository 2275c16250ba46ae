// Stand-in for Realm 0.87's io.realm.RealmResults (Realm is not served): live results. Each read
// re-runs the query (and the sort) when the version its Realm shows moved since the last run, or
// always while this thread has a write transaction open.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Realm's own RealmResults reads rows through a view kept by its native core; this stub instead
 * runs query.run() in Java on the stored objects and sorts the list itself, reusing the last list
 * only while the shown version is unchanged. With no Realm, every read runs the query again.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String[] sortFields;
    private final Sort[] sortOrders;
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
        long version = store == null ? 0 : query.realm.shownVersion();
        if (store != null && current != null && !store.writeLock.isHeldByCurrentThread() && cacheVersion == version) {
            return current;
        }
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

    /** Removes every object of these results from the Realm. */
    @Override
    public void clear() {
        query.realm.store.checkWriting();
        query.realm.store.remove(new ArrayList<E>(snapshot()));
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(query.realm, query.clazz, new RealmQuery.Source<E>() {
            @Override
            public List<E> objects() {
                return new ArrayList<E>(snapshot());
            }
        });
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

}
