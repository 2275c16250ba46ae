// Stand-in for Realm 0.87's io.realm.exceptions.RealmMigrationNeededException (Realm is not served).
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
    }
}
