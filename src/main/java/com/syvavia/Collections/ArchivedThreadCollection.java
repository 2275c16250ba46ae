package com.syvavia.Collections;

import io.realm.Realm;

/**
 * Pages one group's archived threads, newest activity first.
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
