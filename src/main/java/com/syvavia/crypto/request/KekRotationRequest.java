/*
 * Spice request that rotates the KEK once the stored one is more than 25 days old. It reads every
 * DEK through KMS, rewraps each one under a new KEK, then in one transaction replaces all KEK rows
 * and saves the rewrapped DEKs. A fixed cache key plus aggregation lets KmsReceiver cancel pending
 * runs or merge them.
 */
package com.syvavia.crypto.request;

import com.anotherdev.android.robospice.request.Cacheable;
import com.syvavia.crypto.kms.DEK;
import com.syvavia.crypto.kms.KEK;
import com.syvavia.crypto.kms.KMS;
import com.octo.android.robospice.request.SpiceRequest;

import io.realm.Realm;
import io.realm.RealmResults;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class KekRotationRequest extends SpiceRequest<Void> implements Cacheable {
  /**
   * 25 days is 2,160,000,000 ms.
   */
  private static final long KEY_ROTATION_CYCLE_IN_MILLIS = TimeUnit.MILLISECONDS
          .convert(25, TimeUnit.DAYS);

  public KekRotationRequest() {
    super(Void.class);
    setAggregatable(true);
  }

  @Override
  public String getCacheKey() {
    return KekRotationRequest.class.getName();
  }

  @Override
  public long getCacheDurationInMillis() {
    return -1L;
  }

  @Override
  public boolean isAcceptingDirtyCache() {
    return false;
  }

  /**
   * With no stored KEK nothing is rotated. Example: a KEK created 26 days ago gives a delta of
   * 2,246,400,000 ms, which exceeds the cycle, so the result is true.
   */
  private static boolean needNewKek(KEK currentKek) {
    boolean out = false;
    if (currentKek != null) {
      long created = currentKek.getCreated();
      long now = System.currentTimeMillis();
      long delta = now - created;
      if (KEY_ROTATION_CYCLE_IN_MILLIS < delta) {
        out = true;
      }
    }
    return out;
  }

  private static void rotateKek(Realm realm, RealmResults<DEK> deks)
          throws GeneralSecurityException {
    KMS kms = KMS.get();
    KEK newKek = KMS.newKek();
    // The plain new key comes from decrypting the new KEK's own stored value with the master key.
    byte[] plainKekKey = KMS.decryptKey(KMS.getMek(), newKek.getEncryptedKey());
    ArrayList<DEK> newDeks = new ArrayList<>();
    for (DEK dek : deks) {
      // getDek unwraps with the old KEK from the cache or Realm, so every old plain key is read
      // before the KEK rows are cleared.
      byte[] plainDekKey = kms.getDek(dek.getId());
      DEK newDek = kms.newDek(dek.getId(), plainKekKey, plainDekKey);
      newDeks.add(newDek);
      Timber.e("%s old: %s", dek.getId(), dek.getEncryptedKey());
      Timber.e("%s new: %s", newDek.getId(), newDek.getEncryptedKey());
    }
    // All writes come after every DEK has been rewrapped, so an exception in the loop leaves the
    // stored keys unchanged.
    realm.beginTransaction();
    realm.clear(KEK.class);
    realm.copyToRealmOrUpdate(newKek);
    realm.copyToRealmOrUpdate(newDeks);
    realm.commitTransaction();
  }

  @Override
  public Void loadDataFromNetwork() throws Exception {
    Realm realm = null;
    try {
      realm = Realm.getInstance(KMS.getRealmConfig());
      KEK currentKek = realm.where(KEK.class).findFirst();
      RealmResults<DEK> deks = realm.where(DEK.class).findAll();
      if (needNewKek(currentKek)) {
        Timber.e("Start KEK rotation");
        rotateKek(realm, deks);
      } else {
        Timber.e("No need to rotate KEK");
      }
    } catch (Exception e) {
      Timber.e(e, "");
      if (realm != null && realm.isInTransaction()) {
        realm.cancelTransaction();
      }
      // Rethrown after any open transaction is cancelled, so the spice manager sees the failure.
      throw e;
    } finally {
      if (realm != null && !realm.isClosed()) {
        realm.close();
      }
    }
    return null;
  }
}
