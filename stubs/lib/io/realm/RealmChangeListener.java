// Stand-in for Realm 0.87's io.realm.RealmChangeListener (Realm is not served): called after a
// write transaction on the same store has been committed.
package io.realm;

public interface RealmChangeListener {
    void onChange();
}
