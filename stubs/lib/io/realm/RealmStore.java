// Part of the Realm 0.87 stand-in (Realm is not served and its core is native): the in-memory
// object store behind every Realm instance of one configuration name, kept for the life of the
// process. Managed objects are the model instances themselves; a write transaction holds the
// store's lock and keeps what it needs to undo itself, and other threads see the tables as they
// were when it began (the objects it removed still valid); a Looper thread's Realm sees them as of
// the commit it last refreshed to.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<String, RealmStore>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<Class<?>, List<Field>>();

    final String name;
    final ReentrantLock writeLock = new ReentrantLock();
    final List<Realm> instances = new CopyOnWriteArrayList<Realm>();
    private final Map<Class<? extends RealmObject>, List<RealmObject>> tables =
            new LinkedHashMap<Class<? extends RealmObject>, List<RealmObject>>();
    /** Bumped on every commit and cancel; a Realm's results re-run their query when it shows a newer one. */
    volatile long version;
    private volatile Map<Class<? extends RealmObject>, List<RealmObject>> undoTables;
    private volatile IdentityHashMap<RealmObject, Object[]> undoValues;
    /** The tables as they were at each older version that a Looper thread's Realm still shows. */
    private final Map<Long, Map<Class<? extends RealmObject>, List<RealmObject>>> shown =
            new HashMap<Long, Map<Class<? extends RealmObject>, List<RealmObject>>>();

    private RealmStore(String name) {
        this.name = name;
    }

    static RealmStore get(String name) {
        synchronized (STORES) {
            RealmStore store = STORES.get(name);
            if (store == null) {
                store = new RealmStore(name);
                STORES.put(name, store);
            }
            return store;
        }
    }

    /**
     * Only the in-memory store of that name is dropped, so nothing touches the objects it held;
     * Realm instead deletes the Realm file on disk.
     */
    static boolean delete(String name) {
        synchronized (STORES) {
            RealmStore store = STORES.get(name);
            if (store != null && !store.instances.isEmpty()) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file.");
            }
            return STORES.remove(name) != null;
        }
    }

    /**
     * Whether this thread doesn't see the object's removal yet: another thread's write transaction
     * is still open, or this Looper thread's Realm hasn't refreshed to its commit.
     */
    boolean removedUnseen(RealmObject object) {
        return !writeLock.isHeldByCurrentThread() && objects(object.getClass(), Realm.shownOnThisThread(this)).contains(object);
    }

    void checkWriting() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- tables ----

    public synchronized List<RealmObject> objects(Class<? extends RealmObject> clazz) {
        return objects(clazz, version);
    }

    /** The table as a Realm that shows that version sees it: a Looper thread's reads stay at the commit it last refreshed to. */
    synchronized List<RealmObject> objects(Class<? extends RealmObject> clazz, long seen) {
        Map<Class<? extends RealmObject>, List<RealmObject>> committed = shown.containsKey(seen) ? shown.get(seen) : undoTables;
        List<RealmObject> table = (committed != null && !writeLock.isHeldByCurrentThread() ? committed : tables).get(clazz);
        return table == null ? new ArrayList<RealmObject>() : new ArrayList<RealmObject>(table);
    }

    public synchronized RealmObject object(Class<? extends RealmObject> clazz, long index) {
        return tables.get(clazz).get((int) index);
    }

    public synchronized int indexOf(Class<? extends RealmObject> clazz, RealmObject object) {
        List<RealmObject> table = tables.get(clazz);
        return table == null ? -1 : table.indexOf(object);
    }

    public synchronized Class<? extends RealmObject> classForTable(String tableName) {
        for (Class<? extends RealmObject> clazz : tables.keySet()) {
            if (("class_" + clazz.getSimpleName()).equals(tableName)) {
                return clazz;
            }
        }
        return null;
    }

    synchronized List<Class<? extends RealmObject>> classes() {
        return new ArrayList<Class<? extends RealmObject>>(tables.keySet());
    }

    public synchronized void register(Class<? extends RealmObject> clazz) {
        if (!tables.containsKey(clazz)) {
            tables.put(clazz, new ArrayList<RealmObject>());
        }
    }

    /** Stores a new object: it becomes managed and its lists are bound to the realm. */
    void add(Realm realm, RealmObject object) {
        Class<? extends RealmObject> clazz = object.getClass();
        synchronized (this) {
            register(clazz);
            tables.get(clazz).add(object);
        }
        object.realm = realm;
        object.row = new io.realm.internal.Row(new io.realm.internal.Table(this, clazz), object);
        object.managed = true;
        for (Field field : fields(clazz)) {
            if (field.getType() == RealmList.class) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) read(object, field);
                RealmList<RealmObject> bound = new RealmList<RealmObject>();
                bound.realm = realm;
                if (list != null) {
                    bound.items.addAll(list);
                }
                write(object, field, bound);
            }
        }
    }

    /** Removes objects and every link other objects hold to them, as deleting rows does. */
    void remove(Collection<? extends RealmObject> removed) {
        if (removed.isEmpty()) {
            return;
        }
        Set<RealmObject> gone = java.util.Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        gone.addAll(removed);
        List<RealmObject> all = new ArrayList<RealmObject>();
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                for (java.util.Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                    RealmObject object = it.next();
                    if (gone.contains(object)) {
                        it.remove();
                    } else {
                        all.add(object);
                    }
                }
            }
        }
        for (RealmObject object : gone) {
            object.managed = false;
        }
        for (RealmObject object : all) {
            for (Field field : fields(object.getClass())) {
                Object value = read(object, field);
                if (value instanceof RealmList) {
                    ((RealmList<?>) value).items.removeAll(gone);
                } else if (value instanceof RealmObject && gone.contains(value)) {
                    write(object, field, null);
                }
            }
        }
    }

    // ---- transactions ----

    void begin() {
        writeLock.lock();
        IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<RealmObject, Object[]>();
        Map<Class<? extends RealmObject>, List<RealmObject>> saved =
                new LinkedHashMap<Class<? extends RealmObject>, List<RealmObject>>();
        synchronized (this) {
            for (Map.Entry<Class<? extends RealmObject>, List<RealmObject>> entry : tables.entrySet()) {
                saved.put(entry.getKey(), new ArrayList<RealmObject>(entry.getValue()));
            }
        }
        for (List<RealmObject> table : saved.values()) {
            for (RealmObject object : table) {
                List<Field> fields = fields(object.getClass());
                Object[] copy = new Object[fields.size() * 2];
                for (int i = 0; i < fields.size(); i++) {
                    Object value = read(object, fields.get(i));
                    copy[2 * i] = value;
                    if (value instanceof RealmList) {
                        copy[2 * i + 1] = new ArrayList<Object>(((RealmList<?>) value).items);
                    }
                }
                values.put(object, copy);
            }
        }
        undoTables = saved;
        undoValues = values;
    }

    void commit(Realm committer) {
        bindLists(committer);
        synchronized (this) {
            shown.put(version, undoTables);
            Set<Long> seen = new HashSet<Long>();
            for (Realm realm : instances) {
                seen.add(realm.shownVersion());
            }
            shown.keySet().retainAll(seen);
        }
        undoTables = null;
        undoValues = null;
        version++;
        committer.version = version;
        writeLock.unlock();
        notifyInstances(committer);
    }

    /**
     * A list field a setter left null or set to a new RealmList becomes a list of the realm again, as
     * a managed object's list always is (null reads as empty, added objects are stored).
     */
    private void bindLists(Realm realm) {
        List<RealmObject> all = new ArrayList<RealmObject>();
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                all.addAll(table);
            }
        }
        for (RealmObject object : all) {
            for (Field field : fields(object.getClass())) {
                if (field.getType() == RealmList.class) {
                    RealmList<RealmObject> list = (RealmList<RealmObject>) read(object, field);
                    if (list == null) {
                        list = new RealmList<RealmObject>();
                        write(object, field, list);
                    }
                    if (list.realm == null) {
                        list.realm = realm;
                    }
                }
            }
        }
    }

    /** Puts every table and every object that existed at begin() back as it was. */
    void cancel() {
        List<RealmObject> created = new ArrayList<RealmObject>();
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    if (!undoValues.containsKey(object)) {
                        created.add(object);
                    }
                }
            }
            tables.clear();
            tables.putAll(undoTables);
        }
        for (RealmObject object : created) {
            object.managed = false;
        }
        for (Map.Entry<RealmObject, Object[]> entry : undoValues.entrySet()) {
            RealmObject object = entry.getKey();
            List<Field> fields = fields(object.getClass());
            Object[] copy = entry.getValue();
            for (int i = 0; i < fields.size(); i++) {
                write(object, fields.get(i), copy[2 * i]);
                if (copy[2 * i] instanceof RealmList) {
                    RealmList<RealmObject> list = (RealmList<RealmObject>) copy[2 * i];
                    list.items.clear();
                    list.items.addAll((List<RealmObject>) copy[2 * i + 1]);
                }
            }
            object.managed = true;
        }
        undoTables = null;
        undoValues = null;
        version++;
        writeLock.unlock();
    }

    private void notifyInstances(Realm committer) {
        for (Realm realm : instances) {
            if (realm == committer) {
                realm.notifyListeners();
            } else {
                realm.postNotifyListeners();
            }
        }
    }

    // ---- model reflection ----

    /** The persisted fields of a model class: every non-static, non-transient field below RealmObject. */
    public static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<Field>();
                List<Class<?>> chain = new ArrayList<Class<?>>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    chain.add(0, c);
                }
                for (Class<?> c : chain) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist.");
    }

    public static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    public static boolean indexed(Field field) {
        return field.isAnnotationPresent(Index.class) || field.isAnnotationPresent(PrimaryKey.class);
    }

    /** The element class of a RealmList field. */
    public static Class<? extends RealmObject> elementType(Field field) {
        return (Class<? extends RealmObject>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    public static RealmFieldType fieldType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class) return RealmFieldType.STRING;
        if (type == boolean.class || type == Boolean.class) return RealmFieldType.BOOLEAN;
        if (type == double.class || type == Double.class) return RealmFieldType.DOUBLE;
        if (type == float.class || type == Float.class) return RealmFieldType.FLOAT;
        if (type == java.util.Date.class) return RealmFieldType.DATE;
        if (type == byte[].class) return RealmFieldType.BINARY;
        if (type == RealmList.class) return RealmFieldType.LIST;
        if (RealmObject.class.isAssignableFrom(type)) return RealmFieldType.OBJECT;
        // Any type not matched above reports INTEGER, including a class Realm cannot store,
        // whereas Realm accepts only its supported field types in a model.
        return RealmFieldType.INTEGER;
    }

    public static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void write(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
