// Stand-in for Realm 0.87's io.realm.RealmList (Realm is not served): a list of model objects. A
// list held by a managed object is bound to its realm: objects added to it are stored too.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import io.realm.internal.LinkView;

public class RealmList<E extends RealmObject> extends AbstractList<E> {
    List<E> items;
    Realm realm;

    public RealmList() {
        items = new ArrayList<E>();
    }

    /** The proxies' form: the list a LinkView reads, in the given realm. */
    RealmList(Class<E> clazz, LinkView linkView, Realm realm) {
        this.items = (List<E>) linkView.items();
        this.realm = realm;
    }

    private E managed(E object) {
        if (realm != null && !object.isValid()) {
            realm.store.checkWriting();
            return Realm.threadRealm(realm).copy(object, RealmStore.primaryKey(object.getClass()) != null,
                    new IdentityHashMap<RealmObject, RealmObject>());
        }
        return object;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, managed(object));
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, managed(object));
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }

    @Override
    public void clear() {
        items.clear();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(realm, null, new RealmQuery.Source<E>() {
            @Override
            public List<E> objects() {
                return new ArrayList<E>(items);
            }
        });
    }
}
