// Stand-in for Realm 0.87's io.realm.internal.LinkView (Realm is not served): a stored object's
// RealmList seen as row indexes of the target table.
package io.realm.internal;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;

public class LinkView {
    private final Table target;
    private final RealmList<RealmObject> list;

    LinkView(Table target, RealmList<RealmObject> list) {
        this.target = target;
        this.list = list;
    }

    /** The objects the view reads: the list itself. */
    public List<RealmObject> items() {
        return list;
    }

    public void add(long rowIndex) {
        list.add(target.store.object(target.clazz, rowIndex));
    }

    public void clear() {
        list.clear();
    }
}
