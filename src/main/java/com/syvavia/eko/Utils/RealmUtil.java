package com.syvavia.eko.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import timber.log.Timber;

/**
 * Runs a write transaction on a Realm of its own: opened for the transaction and closed after it.
 */
public class RealmUtil {

    /**
     * A transaction body that may throw a checked exception (KMS key generation does).
     */
    public interface BetterTransaction {
        void execute(Realm realm) throws Exception;
    }

    /**
     * Commits what the transaction wrote. If it throws, its writes are cancelled and the error is
     * logged, not passed on.
     */
    public static void executeTransaction(RealmConfiguration config, BetterTransaction transaction) {
        Realm realm = Realm.getInstance(config);
        try {
            realm.beginTransaction();
            transaction.execute(realm);
            realm.commitTransaction();
        } catch (Exception e) {
            Timber.e(e, "");
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            realm.close();
        }
    }
}
