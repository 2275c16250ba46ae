package com.syvavia.Collections;

import io.realm.Realm;

/**
 * A group's archived threads, paged like ThreadCollection.
 */
public class ArchivedThreadCollection extends ThreadCollection {

    public ArchivedThreadCollection(Realm realm) {
        super(realm);
    }

    @Override
    protected boolean isArchived() {
        return true;
    }
}
