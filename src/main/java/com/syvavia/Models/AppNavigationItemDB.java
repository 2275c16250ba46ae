package com.syvavia.Models;

import io.realm.RealmObject;

/**
 * Realm model of one tab of the home screen, in NetworkDB.appNavigationItems.
 */
public class AppNavigationItemDB extends RealmObject {
    private String name;

    public String getName() {
        return name;
    }
}
