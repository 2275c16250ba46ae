/*
 * Wraps the stored account row: getAccount returns the first AccountDB or null when there is none,
 * and createAccountIfNeeded adds an empty row only in that case, so it must run inside a Realm
 * write transaction.
 */
package com.syvavia.Models;

import io.realm.Realm;
import io.realm.RealmResults;

public class Account {
    public AccountDB db;

    public Account(AccountDB accountDB) {
        db = accountDB;
    }

    public static Account getAccount(Realm realm) {
        RealmResults<AccountDB> res = realm.where(AccountDB.class).findAll();
        return res.isEmpty() ? null : new Account(res.first());
    }

    public static void createAccountIfNeeded(Realm realm) {
        if (getAccount(realm) == null) {
            realm.createObject(AccountDB.class);
        }
    }
}
