// Stand-in for Realm 0.87's io.realm.RealmObject (Realm is not served). A model object is managed
// when it is stored in a RealmStore: it is then the stored instance itself, not a generated proxy.
// `realm` and `row` are the fields the checked-in proxies read.
package io.realm;

import java.util.Collections;

import io.realm.internal.Row;

public abstract class RealmObject {
    protected transient Realm realm;
    protected transient Row row;
    transient boolean managed;

    public void removeFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        if (!managed) {
            throw new IllegalStateException("Object is no longer managed by Realm. Has it been deleted?");
        }
        realm.store.checkWriting();
        realm.store.remove(Collections.singletonList(this));
    }

    public boolean isValid() {
        return managed || realm != null && realm.store.removedUnseen(this);
    }

    public void addChangeListener(RealmChangeListener listener) {
        if (realm == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        Realm.threadRealm(realm).addOwnedListener(this, listener);
    }

    public void removeChangeListeners() {
        if (realm != null) {
            Realm.threadRealm(realm).removeOwnedListeners(this);
        }
    }
}
