/*
 * Static helpers that open and close the app's encrypted Realm and detach change listeners. Each
 * getRealmInstance call builds a new config for default.realm with a key from KMS, so Eko.get()
 * and KMS must be ready first. A schema change deletes the file instead of migrating it.
 */
package com.syvavia.App;

import android.util.Log;

import com.syvavia.crypto.RealmEncryption;
import com.syvavia.crypto.kms.KMS;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;

public class RealmLogger {
    private RealmLogger() {}

    public static RealmConfiguration getConfig() {
        return new RealmConfiguration.Builder(Eko.get())
                .name("default.realm")
                .encryptionKey(KMS.get().getDek("realm", RealmEncryption.KEY_LEN_IN_BYTE * Byte.SIZE))
                .deleteRealmIfMigrationNeeded()
                .build();
    }

    public static Realm getRealmInstance() {
        return Realm.getInstance(getConfig());
    }

    public static void removeRealmChangeListener(Realm realm, RealmChangeListener realmChangeListener) {
        // Removing a listener from a Realm that is already closed throws IllegalStateException,
        // which is logged here instead of being passed on.
        try {
            realm.removeChangeListener(realmChangeListener);
        } catch (IllegalStateException e) {
            Log.d("RealmLogger", "Tried to remove a listener from a realm that was already closed.");
        }
    }

    /**
     * All closes in these files go through this one method.
     */
    public static void closeRealm(Realm realm) {
        // Add a logging if needed here
        realm.close();
    }
}
