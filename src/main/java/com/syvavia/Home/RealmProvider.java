package com.syvavia.Home;

import io.realm.Realm;

/**
 * Implemented by the activity hosting the home tabs: the tab fragments use its Realm instead of
 * opening their own.
 */
public interface RealmProvider {
    Realm getRealm();
}
