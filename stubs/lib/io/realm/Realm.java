// Stand-in for Realm 0.87's io.realm.Realm (Realm is not served and its core is native). Data lives
// in memory, one RealmStore per configuration name for the life of the process. As in Realm, one
// instance is shared per thread and configuration (reference counted by getInstance/close); a
// commit calls the committing instance's listeners at once and posts to the other instances'
// Looper threads. An instance on a Looper thread shows another thread's commit only when it
// refreshes: at its own beginTransaction or commit, or right before its posted listeners run.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy.CacheData;
import io.realm.internal.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Realm implements Closeable {
    static final String DEFAULT_REALM_NAME = "default.realm";

    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<String, Realm>();
        }
    };

    final RealmConfiguration configuration;
    final RealmStore store;
    final RealmSchema schema = new RealmSchema();
    private final Map<String, Realm> threadInstances;
    private final Handler handler;
    private final AtomicBoolean notifyPending = new AtomicBoolean();
    private final List<RealmChangeListener> listeners = new CopyOnWriteArrayList<RealmChangeListener>();
    /** Listeners of objects: {object, listener}. */
    private final List<Object[]> ownedListeners = new CopyOnWriteArrayList<Object[]>();
    private int references;
    /** The store's version that this instance's results show (a Looper thread's, until it refreshes). */
    volatile long version;
    private volatile boolean closed;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, Map<String, Realm> threadInstances) {
        this.configuration = configuration;
        this.store = RealmStore.get(configuration.getRealmFileName());
        this.threadInstances = threadInstances;
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
        this.version = store.version;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> instances = THREAD_INSTANCES.get();
        // Instances are keyed by getRealmFileName() alone, so a second configuration with the same
        // name gets the open instance and its store, whatever its other settings. Realm throws
        // IllegalArgumentException when one file is opened with a configuration that differs from
        // the open one.
        Realm realm = instances.get(configuration.getRealmFileName());
        if (realm == null) {
            realm = new Realm(configuration, instances);
            instances.put(configuration.getRealmFileName(), realm);
            realm.store.instances.add(realm);
        }
        realm.references++;
        return realm;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /** Drops the store of this configuration; refused while an instance of it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration.getRealmFileName());
    }

    public String getPath() {
        return configuration.getPath();
    }

    public boolean isClosed() {
        return closed;
    }

    void checkIfValid() {
        // Only the closed state is checked here. Realm also throws IllegalStateException when an
        // instance, or an object of it, is used from a thread other than the one that opened it;
        // this stub allows that.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (--references > 0) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        listeners.clear();
        ownedListeners.clear();
        store.instances.remove(this);
        if (threadInstances.get(configuration.getRealmFileName()) == this) {
            threadInstances.remove(configuration.getRealmFileName());
        }
    }

    // ---- transactions ----

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        store.begin();
        version = store.version;
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        checkInTransaction();
        inTransaction = false;
        store.commit(this);
    }

    /** Undoes every change made since beginTransaction(). */
    public void cancelTransaction() {
        checkIfValid();
        checkInTransaction();
        inTransaction = false;
        store.cancel();
        version = store.version;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw new RealmException("Error during transaction.", e);
        }
    }

    public boolean isInTransaction() {
        return !closed && inTransaction;
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- objects ----

    public <E extends RealmObject> RealmQuery<E> where(final Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<E>(this, clazz, new RealmQuery.Source<E>() {
            @Override
            public List<E> objects() {
                return (List<E>) store.objects(clazz, shownVersion());
            }
        });
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        store.checkWriting();
        E object;
        try {
            object = clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RealmException("Could not create " + clazz.getName(), e);
        } catch (IllegalAccessException e) {
            throw new RealmException("Could not create " + clazz.getName(), e);
        }
        store.add(this, object);
        return object;
    }

    /** The proxies' form: a new object with this primary key, refused if the key is taken. */
    <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (findByPrimaryKey(clazz, primaryKey, primaryKeyValue) != null) {
            throw new RealmException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = createObject(clazz);
        RealmStore.write(object, primaryKey, primaryKeyValue);
        return object;
    }

    private <E extends RealmObject> E findByPrimaryKey(Class<E> clazz, Field primaryKey, Object value) {
        for (RealmObject object : store.objects(clazz)) {
            Object key = RealmStore.read(object, primaryKey);
            if (key == null ? value == null : value != null && RealmQuery.compare(key, value) == 0) {
                return (E) object;
            }
        }
        return null;
    }

    public <E extends RealmObject> void clear(Class<E> clazz) {
        checkIfValid();
        store.checkWriting();
        store.remove(store.objects(clazz));
    }

    /** Maps the JSON keys that name fields of the class onto a new object (nested objects and lists too). */
    public <E extends RealmObject> E createObjectFromJson(Class<E> clazz, JSONObject json) {
        if (clazz == null || json == null) {
            return null;
        }
        checkIfValid();
        try {
            return fromJson(clazz, json, false);
        } catch (JSONException e) {
            throw new RealmException("Could not map Json", e);
        }
    }

    /** As createObjectFromJson, but an object whose primary key is already stored is updated. */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        if (clazz == null || json == null) {
            return null;
        }
        checkIfValid();
        if (RealmStore.primaryKey(clazz) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.toString());
        }
        try {
            return fromJson(clazz, json, true);
        } catch (JSONException e) {
            throw new RealmException("Could not map Json", e);
        }
    }

    private <E extends RealmObject> E fromJson(Class<E> clazz, JSONObject json, boolean update) throws JSONException {
        Field primaryKey = RealmStore.primaryKey(clazz);
        E object = null;
        if (primaryKey != null && json.has(primaryKey.getName()) && !json.isNull(primaryKey.getName())) {
            Object key = jsonValue(primaryKey, json);
            object = findByPrimaryKey(clazz, primaryKey, key);
            if (object != null && !update) {
                throw new RealmException("Primary key value already exists: " + key);
            }
        }
        if (object == null) {
            object = createObject(clazz);
        }
        for (Field field : RealmStore.fields(clazz)) {
            String name = field.getName();
            if (!json.has(name)) {
                continue;
            }
            RealmFieldType type = RealmStore.fieldType(field);
            if (type == RealmFieldType.LIST) {
                RealmList<RealmObject> list = list(object, field);
                list.items.clear();
                if (!json.isNull(name)) {
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        list.items.add(fromJson(RealmStore.elementType(field), array.getJSONObject(i), update));
                    }
                }
            } else if (json.isNull(name)) {
                if (field.getType().isPrimitive()) {
                    throw new IllegalArgumentException("Trying to set non-nullable field " + name + " to null.");
                }
                RealmStore.write(object, field, null);
            } else if (type == RealmFieldType.OBJECT) {
                RealmStore.write(object, field, fromJson((Class<RealmObject>) field.getType(), json.getJSONObject(name), update));
            } else {
                RealmStore.write(object, field, jsonValue(field, json));
            }
        }
        return object;
    }

    /** The proxies' stream form: reads one JSON object and maps it as createObjectFromJson does. */
    <E extends RealmObject> E createObjectFromJson(Class<E> clazz, JsonReader reader) throws IOException {
        try {
            return fromJson(clazz, readObject(reader), false);
        } catch (JSONException e) {
            throw new RealmException("Could not map Json", e);
        }
    }

    private static JSONObject readObject(JsonReader reader) throws IOException, JSONException {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            object.put(reader.nextName(), readValue(reader));
        }
        reader.endObject();
        return object;
    }

    private static Object readValue(JsonReader reader) throws IOException, JSONException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                return readObject(reader);
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.put(readValue(reader));
                }
                reader.endArray();
                return array;
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            case NUMBER:
                String number = reader.nextString();
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            default:
                return reader.nextString();
        }
    }

    /** A stored object's list field; one a setter left null is replaced by a new list of this realm. */
    private RealmList<RealmObject> list(RealmObject object, Field field) {
        RealmList<RealmObject> list = (RealmList<RealmObject>) RealmStore.read(object, field);
        if (list == null) {
            list = new RealmList<RealmObject>();
            list.realm = this;
            RealmStore.write(object, field, list);
        }
        return list;
    }

    private static Object jsonValue(Field field, JSONObject json) throws JSONException {
        String name = field.getName();
        Class<?> type = field.getType();
        if (type == String.class) return json.getString(name);
        if (type == int.class || type == Integer.class) return json.getInt(name);
        if (type == long.class || type == Long.class) return json.getLong(name);
        if (type == double.class || type == Double.class) return json.getDouble(name);
        if (type == float.class || type == Float.class) return (float) json.getDouble(name);
        if (type == boolean.class || type == Boolean.class) return json.getBoolean(name);
        // Any other field type ends here, including Date, byte[], short and byte. Realm's own JSON
        // mapping fills those too, a Date from a number of milliseconds and byte[] from a Base64
        // string.
        throw new RealmException("Unsupported type " + type.getName() + " of field " + name);
    }

    /** Stores the object (and the objects it links to); one with a stored primary key updates that one. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass().toString());
        }
        store.checkWriting();
        return copy(object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> copies = new ArrayList<E>();
        for (E object : objects) {
            copies.add(copyToRealmOrUpdate(object));
        }
        return copies;
    }

    <E extends RealmObject> E copy(E object, boolean update, Map<RealmObject, RealmObject> cache) {
        if (object.managed && object.realm != null && object.realm.store == store) {
            return object;
        }
        RealmObject cached = cache.get(object);
        if (cached != null) {
            return (E) cached;
        }
        Class<E> clazz = (Class<E>) object.getClass();
        Field primaryKey = RealmStore.primaryKey(clazz);
        E target = null;
        if (primaryKey != null) {
            Object key = RealmStore.read(object, primaryKey);
            target = findByPrimaryKey(clazz, primaryKey, key);
            if (target != null && !update) {
                throw new RealmException("Primary key value already exists: " + key);
            }
        }
        if (target == null) {
            target = createObject(clazz);
        }
        cache.put(object, target);
        for (Field field : RealmStore.fields(clazz)) {
            Object value = RealmStore.read(object, field);
            RealmFieldType type = RealmStore.fieldType(field);
            if (type == RealmFieldType.LIST) {
                List<RealmObject> items = value == null ? new ArrayList<RealmObject>()
                        : new ArrayList<RealmObject>((RealmList<RealmObject>) value);
                RealmList<RealmObject> list = list(target, field);
                list.items.clear();
                for (RealmObject item : items) {
                    list.items.add(copy(item, update, cache));
                }
            } else if (type == RealmFieldType.OBJECT && value != null) {
                RealmStore.write(target, field, copy((RealmObject) value, update, cache));
            } else {
                RealmStore.write(target, field, value);
            }
        }
        return target;
    }

    /**
     * The proxies' detached copy: an unmanaged copy of the object, links followed to maxDepth
     * (deeper ones null); the cache keeps one copy per object, refilled when met less deep.
     */
    static <E extends RealmObject> E detachedCopy(E object, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || object == null) {
            return null;
        }
        CacheData<RealmObject> cached = cache.get(object);
        E copy;
        if (cached != null) {
            if (currentDepth >= cached.minDepth) {
                return (E) cached.object;
            }
            copy = (E) cached.object;
            cached.minDepth = currentDepth;
        } else {
            try {
                copy = (E) object.getClass().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create " + object.getClass().getName(), e);
            }
            cache.put(object, new CacheData<RealmObject>(currentDepth, copy));
        }
        for (Field field : RealmStore.fields(object.getClass())) {
            Object value = RealmStore.read(object, field);
            RealmFieldType type = RealmStore.fieldType(field);
            if (type == RealmFieldType.OBJECT) {
                value = detachedCopy((RealmObject) value, currentDepth + 1, maxDepth, cache);
            } else if (type == RealmFieldType.LIST) {
                RealmList<RealmObject> list = null;
                if (currentDepth < maxDepth) {
                    list = new RealmList<RealmObject>();
                    for (RealmObject item : (RealmList<RealmObject>) value) {
                        list.add(detachedCopy(item, currentDepth + 1, maxDepth, cache));
                    }
                }
                value = list;
            }
            RealmStore.write(copy, field, value);
        }
        return copy;
    }

    /** Writes a copy of every object to the store of the destination file's name. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        checkIfValid();
        // No file is written. The objects are copied into the in-memory store named by the
        // destination's file name, so only a Realm opened in this process under that name sees
        // them, and the key is only handed to the configuration. Realm writes an encrypted copy of
        // the file to disk.
        Realm target = getInstance(new RealmConfiguration(destination, key));
        try {
            target.beginTransaction();
            Map<RealmObject, RealmObject> cache = new IdentityHashMap<RealmObject, RealmObject>();
            for (Class<? extends RealmObject> clazz : store.classes()) {
                for (RealmObject object : store.objects(clazz)) {
                    target.copy(object, false, cache);
                }
            }
            target.commitTransaction();
        } finally {
            target.close();
        }
    }

    // ---- what the checked-in proxies call ----

    Table getTable(Class<? extends RealmObject> clazz) {
        store.register(clazz);
        return new Table(store, clazz);
    }

    <E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
        return (E) store.object(clazz, rowIndex);
    }

    final class RealmSchema {
        /** The proxy's own column info, built by its validateTable over this realm's tables. */
        ColumnInfo getColumnInfo(Class<? extends RealmObject> clazz) {
            try {
                return (ColumnInfo) Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy")
                        .getMethod("validateTable", ImplicitTransaction.class)
                        .invoke(null, new ImplicitTransaction(store, getPath()));
            } catch (InvocationTargetException e) {
                throw new RealmException("Could not validate " + clazz.getSimpleName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not find the proxy of " + clazz.getSimpleName(), e);
            }
        }
    }

    // ---- listeners ----

    public void addChangeListener(RealmChangeListener listener) {
        checkIfValid();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener listener) {
        checkIfValid();
        listeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        checkIfValid();
        listeners.clear();
    }

    /** The version this thread's reads of the store show: its own instance's, else the latest. */
    static long shownOnThisThread(RealmStore store) {
        Realm own = THREAD_INSTANCES.get().get(store.name);
        return own != null && own.store == store ? own.shownVersion() : store.version;
    }

    /**
     * The calling thread's open instance of the same store (else the given one): the one objects
     * register their listeners with and lists store added objects through.
     */
    static Realm threadRealm(Realm realm) {
        Realm own = THREAD_INSTANCES.get().get(realm.configuration.getRealmFileName());
        return own != null && own.store == realm.store ? own : realm;
    }

    void addOwnedListener(Object owner, RealmChangeListener listener) {
        checkIfValid();
        ownedListeners.add(new Object[]{owner, listener});
    }

    void removeOwnedListeners(Object owner) {
        checkIfValid();
        for (Object[] entry : ownedListeners) {
            if (entry[0] == owner) {
                ownedListeners.remove(entry);
            }
        }
    }

    void notifyListeners() {
        for (RealmChangeListener listener : listeners) {
            if (closed) {
                return;
            }
            listener.onChange();
        }
        for (Object[] entry : ownedListeners) {
            if (closed) {
                return;
            }
            if (!(entry[0] instanceof RealmObject) || ((RealmObject) entry[0]).isValid()) {
                ((RealmChangeListener) entry[1]).onChange();
            }
        }
    }

    /** The version results show: a thread with no Looper never refreshes, so it sees every commit. */
    long shownVersion() {
        // Realm leaves an instance on a thread with no Looper at the version it last read, until
        // refresh() or beginTransaction(). Here such an instance reads every commit as soon as it
        // is made.
        return handler == null ? store.version : version;
    }

    /** Another thread committed: refreshes and runs the listeners on this instance's Looper, once per burst. */
    void postNotifyListeners() {
        if (handler != null && notifyPending.compareAndSet(false, true)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyPending.set(false);
                    version = store.version;
                    notifyListeners();
                }
            });
        }
    }
}
