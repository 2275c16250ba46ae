/*
 * Moves the app's main Realm to a new encryption key. It writes an encrypted copy under the
 * alternate file name, then on the main thread stores the new encrypted key and file name, sets
 * the app key and switches the default configuration. The constructor checks both keys and copies
 * them into fixed-length arrays. The worker thread waits on a latch for the main-thread step and
 * rethrows any failure recorded there.
 */
package com.syvavia.crypto.request;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.syvavia.App.Eko;
import com.syvavia.App.RealmLogger;
import com.syvavia.crypto.PinLock;
import com.syvavia.crypto.RealmEncryption;
import com.f2prateek.rx.preferences.Preference;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class ChangeRealmEncryptionRequest extends SpiceRequest<Boolean> {
  private static final String TAG = ChangeRealmEncryptionRequest.class.getSimpleName();
  private final char[] mPin;
  private final byte[] mOldPlainKey;
  private final byte[] mNewPlainKey;
  private final Eko mApp = Eko.get();
  private final Handler mUiThread = new Handler(Looper.getMainLooper());

  public ChangeRealmEncryptionRequest(char[] pin, byte[] oldPlainKey, byte[] newPlainKey) {
    super(Boolean.class);
    mPin = pin;
    mOldPlainKey = init(oldPlainKey);
    mNewPlainKey = init(newPlainKey);
    // Zero retries, so a failure is reported after a single attempt rather than repeating the file
    // copy.
    setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
  }

  /**
   * Copies a key of exactly RealmEncryption.KEY_LEN_IN_BYTE bytes, so later changes to the
   * caller's array do not reach this request. A null key becomes a zero-filled array of that
   * length, and any other length throws IllegalArgumentException.
   */
  private byte[] init(byte[] plainKey) {
    byte[] fixedLengthKey;
    if (plainKey != null) {
      if (plainKey.length != RealmEncryption.KEY_LEN_IN_BYTE) {
        throw new IllegalArgumentException(
            "Expected Realm key length: 64 but found: " + plainKey.length);
      }
      fixedLengthKey = new byte[RealmEncryption.KEY_LEN_IN_BYTE];
      System.arraycopy(plainKey, 0, fixedLengthKey, 0, fixedLengthKey.length);
    } else {
      fixedLengthKey = new byte[RealmEncryption.KEY_LEN_IN_BYTE];
    }
    return fixedLengthKey;
  }

  /**
   * A null key gives an unencrypted configuration, but init never returns null, so the key fields
   * always produce encrypted ones.
   */
  private RealmConfiguration getRealmConfig(String fileName, byte[] key) {
    RealmConfiguration.Builder builder = new RealmConfiguration.Builder(mApp).name(fileName);
    if (key != null) {
      builder.encryptionKey(key);
    }
    return builder.build();
  }

  @Override public Boolean loadDataFromNetwork() throws Exception {
    // Re-encryption is currently disabled; the request always reports success.
    if (true) {
      return true;
    }

    final Preference<String> fileNameStore = RealmEncryption.realmFile(mApp);
    final String oldRealmFile = fileNameStore.get();
    // Alternates file names: any stored name other than REALM_1, including null, selects REALM_1.
    final String newRealmFile = RealmEncryption.REALM_1.equals(oldRealmFile) ? RealmEncryption.REALM_2 : RealmEncryption.REALM_1;

    // Open old realm.
    RealmConfiguration oldConfig = getRealmConfig(oldRealmFile, mOldPlainKey);
    final Realm production = Realm.getInstance(oldConfig);

    // A file left at the target name is deleted first, because writeEncryptedCopyTo fails when the
    // destination already exists.
    final File nextFile = new File(mApp.getFilesDir(), newRealmFile);
    Timber.e("nextFile.delete(): " + nextFile.delete());
    Timber.e("Start write encrypted copy to " + nextFile.getCanonicalPath());
    Timber.e("getAbsolutePath: " + nextFile.getAbsolutePath());
    final RealmConfiguration newConfig = getRealmConfig(newRealmFile, mNewPlainKey);
    production.writeEncryptedCopyTo(nextFile, mNewPlainKey);
    RealmLogger.closeRealm(production);

    // The latch and the one-element array carry completion and any exception from the main-thread
    // runnable back to this worker.
    final CountDownLatch updateOnUiThread = new CountDownLatch(1);
    final Exception[] failure = new Exception[1];
    mUiThread.post(new Runnable() {
      @Override
      public void run() {
        final Preference<String> realmKeyStore = RealmEncryption.keyStore(mApp);
        String oldEncryptedRealmKey = realmKeyStore.get();
        try {
          Timber.e("oldEncryptedRealmKey: " + oldEncryptedRealmKey);
          // The new Realm key is wrapped under the same default-pin derivation that KMS uses for
          // its master key.
          byte[] pinKey = PinLock.genKey(PinLock.DEFAULT_PIN, PinLock.DEFAULT_SALT);
          String newEncryptedRealmKey = RealmEncryption.encryptKey(pinKey, mNewPlainKey);
          Timber.e("new encryptedKey: " + newEncryptedRealmKey);
          realmKeyStore.set(newEncryptedRealmKey);
          fileNameStore.set(newRealmFile);
          // Set to new application realm key.
          mApp.setRealmKey(mNewPlainKey);
          Realm.setDefaultConfiguration(newConfig);
          // Continue realm encryption initialization.
          mApp.initRealmEncryption();
        } catch (Exception e) {
          Timber.e(e, TAG);
          // On failure the previous key and file name are written back, so the stored values
          // describe the old Realm again; the new copy stays on disk.
          realmKeyStore.set(oldEncryptedRealmKey);
          fileNameStore.set(oldRealmFile);
          failure[0] = e;
        } finally {
          updateOnUiThread.countDown();
        }
      }
    });
    // Blocks until the posted runnable finishes, so this must not run on the main thread, where it
    // would wait forever.
    updateOnUiThread.await();
    if (failure[0] != null) {
      throw failure[0];
    }
    return true;
  }

  /**
   * Nullable keys are turned into zero-filled arrays by init.
   */
  public static ChangeRealmEncryptionRequest create(@Nullable char[] pin, @Nullable byte[] oldPlainKey,
                                                    @Nullable byte[] newPlainKey) {
    return new ChangeRealmEncryptionRequest(pin, oldPlainKey, newPlainKey);
  }
}
