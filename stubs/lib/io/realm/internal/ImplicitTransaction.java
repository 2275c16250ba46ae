// Stand-in for Realm 0.87's io.realm.internal.ImplicitTransaction (Realm is not served): access to
// the tables ("class_<Model>") of one store for the checked-in proxies' initTable/validateTable.
package io.realm.internal;

import io.realm.RealmObject;
import io.realm.RealmStore;

public class ImplicitTransaction {
    private final RealmStore store;
    private final String path;

    public ImplicitTransaction(RealmStore store, String path) {
        this.store = store;
        this.path = path;
    }

    public boolean hasTable(String name) {
        return store.classForTable(name) != null;
    }

    /** A table not stored yet is the one of the model its proxy (io.realm.<Model>RealmProxy) extends. */
    public Table getTable(String name) {
        Class<? extends RealmObject> clazz = store.classForTable(name);
        if (clazz == null) {
            try {
                clazz = (Class<? extends RealmObject>) Class.forName("io.realm." + name.substring("class_".length()) + "RealmProxy").getSuperclass();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No model for table " + name, e);
            }
            store.register(clazz);
        }
        return new Table(store, clazz);
    }

    public String getPath() {
        return path;
    }
}
