/*
 * Runs a three-level key hierarchy kept in its own Realm file: a master key derived from PinLock's
 * default pin and salt encrypts the KEK, and the KEK encrypts a DEK for each id. initialize must
 * run first; it stores a new KEK and registers the screen receiver that triggers rotation. getDek
 * loads or creates a DEK and reads the KEK through getKek, and both keep plain keys in mKeyCache
 * until clearCache runs. Key wrapping uses AES/CBC through cipher and produces Base64 without line
 * wraps, while getImageCipher builds its cipher with an IV persisted in shared preferences.
 */
package com.syvavia.crypto.kms;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.syvavia.App.Eko;
import com.syvavia.crypto.PinLock;
import com.syvavia.crypto.receiver.KmsReceiver;
import com.syvavia.eko.Utils.RealmUtil;
import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class KMS {
  private static final String KEY_ALGORITHM = "AES";
  private static final String TAG = KMS.class.getSimpleName();
  /**
   * Computed once at class load, and getMek hands out this same array to every caller.
   */
  private static final byte[] STATIC_KEY = PinLock.genKey(PinLock.DEFAULT_PIN, PinLock.DEFAULT_SALT);
  /**
   * Read from or created in shared preferences during class initialization, so Eko.get() must
   * already return a usable context when KMS is first touched.
   */
  private static final byte[] INIT_VECTOR = initIv();
  /**
   * Declared after STATIC_KEY and INIT_VECTOR, so both are set before the singleton is built.
   */
  private static final KMS INSTANCE = new KMS();
  /**
   * 256 bits, the size used by getDek(String), which gives 32-byte keys.
   */
  private static final int DEFAULT_KEY_LENGTH_IN_BIT = 256;
  private static final int DEFAULT_KEY_LENGTH_IN_BYTE = 32;
  private static final String CHARSET_UTF_8 = "utf-8";
  private static final String IV_STORE_KEY = "com.ekocustom.csos.kms.init.vector";
  /**
   * Plain key bytes by DEK id, with the KEK held under the entry "kek".
   */
  private final ConcurrentHashMap<String, byte[]> mKeyCache = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, String> mTextCache = new ConcurrentHashMap<>();

  /**
   * Each call saves a freshly generated KEK; its creation time is the primary key, so calls in
   * different milliseconds add separate rows.
   */
  public static void initialize(Context context) {
    KMS.get().initKek();
    KmsReceiver.initialize(context);
  }

  public static KMS get() {
    return INSTANCE;
  }

  /**
   * After this, the next getKek or getDek call decrypts from Realm again.
   */
  public void clearCache() {
    mKeyCache.clear();
    mTextCache.clear();
  }

  /**
   * Unencrypted file named key.realm; a schema change deletes the file, and with it every stored
   * KEK and DEK.
   */
  public static RealmConfiguration getRealmConfig() {
    return new RealmConfiguration.Builder(Eko.get())
            .name("key.realm")
            .deleteRealmIfMigrationNeeded()
            .build();
  }

  public static byte[] getMek() {
    return STATIC_KEY;
  }

  /**
   * Wraps newKek in RealmUtil's transaction, so its GeneralSecurityException can propagate out of
   * execute.
   */
  private static RealmUtil.BetterTransaction getInitKekTransaction() {
    return new RealmUtil.BetterTransaction() {
      @Override
      public void execute(Realm realm) throws Exception {
        KEK kek = KMS.newKek();
        realm.copyToRealmOrUpdate(kek);
      }
    };
  }

  private void initKek() {
    RealmUtil.executeTransaction(KMS.getRealmConfig(), getInitKekTransaction());
  }

  public static KEK newKek() throws GeneralSecurityException {
    byte[] kekKey = genKey(DEFAULT_KEY_LENGTH_IN_BIT);
    String kekKeyString = encryptKey(KMS.getMek(), kekKey);
    KEK kek = new KEK();
    kek.setEncryptedKey(kekKeyString);
    kek.setCreated(System.currentTimeMillis());
    return kek;
  }

  /**
   * Returns the cached KEK, or else decrypts the first stored KEK with the master key and caches
   * it. When no KEK exists it stores a new one but still returns null for this call, and any
   * exception is logged and also yields null.
   */
  public byte[] getKek() {
    byte[] out = null;
    if (mKeyCache.containsKey("kek")) {
      out = mKeyCache.get("kek");
    } else {
      Realm realm = null;
      try {
        realm = Realm.getInstance(KMS.getRealmConfig());
        KEK kek = realm.where(KEK.class).findFirst();
        if (kek != null) {
          out = decryptKey(getMek(), kek.getEncryptedKey());
          mKeyCache.put("kek", out);
        } else {
          RealmUtil.executeTransaction(KMS.getRealmConfig(), getInitKekTransaction());
        }
      } catch (Exception e) {
        Timber.e(e, "");
      } finally {
        if (realm != null && !realm.isClosed()) {
          realm.close();
        }
      }
    }
    return out;
  }

  /**
   * Wraps dekKey with the given KEK and caches the plain dekKey under id; the returned DEK is not
   * saved here, so the caller must copy it into Realm.
   */
  public DEK newDek(@NonNull String id, byte[] kek, byte[] dekKey) throws GeneralSecurityException {
    String encryptedDek = encryptKey(kek, dekKey);
    DEK dek = new DEK();
    dek.setId(id);
    dek.setEncryptedKey(encryptedDek);
    mKeyCache.put(id, dekKey);
    return dek;
  }

  public byte[] getDek(String id) {
    return getDek(id, KMS.DEFAULT_KEY_LENGTH_IN_BIT);
  }

  /**
   * Cache first; otherwise it decrypts the stored DEK with getKek, or generates keyLengthInBit
   * bits, wraps them and saves them. Example: getDek("notes") on an empty store generates 32 bytes
   * and saves them encrypted, and later calls return that same array from the cache. If getKek
   * returns null, as right after it creates a missing KEK, building the key spec throws and the
   * catch returns null.
   */
  public byte[] getDek(String id, int keyLengthInBit) {
    if (mKeyCache.containsKey(id)) {
      return mKeyCache.get(id);
    }

    Realm realm = null;
    byte[] out = null;
    try {
      realm = Realm.getInstance(KMS.getRealmConfig());
      DEK dek = realm.where(DEK.class)
              .equalTo("id", id)
              .findFirst();

      if (dek != null) {
        out = decryptKey(getKek(), dek.getEncryptedKey());
      } else {
        out = genKey(keyLengthInBit);
        dek = newDek(id, getKek(), out);
        // The transaction starts only after newDek succeeds, so the catch only needs to cancel one
        // left open by a failed copy or commit.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(dek);
        realm.commitTransaction();
      }
      mKeyCache.put(id, out);
    } catch (Exception e) {
      Timber.e(e, "");
      // No key when the DEK cannot be loaded or created; the master key is never handed out as one.
      out = null;
      if (realm != null && realm.isInTransaction()) {
        realm.cancelTransaction();
      }
    } finally {
      if (realm != null && !realm.isClosed()) {
        realm.close();
      }
    }
    return out;
  }

  public String encrypt(String id, String plain) {
    return plain;
  }

  public String decrypt(String id, String encryptedString) {
    return encryptedString;
  }

  /**
   * Uses the AES KeyGenerator seeded by a new SecureRandom, so 256 bits yields a 32-byte key.
   */
  private static byte[] genKey(int keySizeInBit) {
    SecureRandom random = new SecureRandom();
    byte[] out;
    try {
      KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
      generator.init(keySizeInBit, random);
      out = generator.generateKey().getEncoded();
    } catch (Exception e) {
      Timber.e(e, "Error genKey");
      out = new byte[keySizeInBit / Byte.SIZE];
    }

    return out;
  }

  /**
   * Message Encryption Key -> Key Encryption Key -> Data Encryption Key
   *
   * @param key key
   * @param plainKey plainKey
   * @return Base64 KEY
   * @throws GeneralSecurityException gse
   */
  public static String encryptKey(byte[] key, byte[] plainKey) throws GeneralSecurityException {
    // A 32-byte key pads to 48 bytes of ciphertext, which NO_WRAP Base64 turns into 64 characters
    // without line breaks.
    byte[] encryptedKey = cipher(Cipher.ENCRYPT_MODE, key, plainKey);
    return Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
  }

  /**
   * Data Encryption Key -> Key Encryption Key -> Message Encryption Key
   *
   * @param encryptionKey message encryption key
   * @param base64Key Base64 KEY
   * @return plain KEY
   * @throws GeneralSecurityException gse
   */
  public static byte[] decryptKey(byte[] encryptionKey, String base64Key)
          throws GeneralSecurityException {
    // Needs the same key and the same NO_WRAP flag as encryptKey; a wrong key usually fails the
    // padding check with a GeneralSecurityException.
    byte[] bytes = Base64.decode(base64Key, Base64.NO_WRAP);
    return cipher(Cipher.DECRYPT_MODE, encryptionKey, bytes);
  }

  /**
   * Returns an initialized cipher for the caller to stream data through; data it encrypts can only
   * be decrypted where the same stored IV is present.
   */
  public static Cipher getImageCipher(int mode, byte[] key) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    SecretKeySpec spec = new SecretKeySpec(key, KEY_ALGORITHM);
    IvParameterSpec ivSpec = new IvParameterSpec(INIT_VECTOR);
    cipher.init(mode, spec, ivSpec);
    return cipher;
  }

  private static byte[] cipher(int mode, byte[] key, byte[] src) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    SecretKeySpec spec = new SecretKeySpec(key, KEY_ALGORITHM);
    IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
    cipher.init(mode, spec, ivSpec);
    return cipher.doFinal(src);
  }

  /**
   * Preference entry in the app's private shared preferences that holds the IV as Base64.
   */
  private static Preference<String> keyStore(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES,
            Context.MODE_PRIVATE);
    RxSharedPreferences preferences = RxSharedPreferences.create(sharedPreferences);
    return preferences.getString(IV_STORE_KEY);
  }

  /**
   * On first run it stores 16 bytes from SecureRandom.generateSeed as Base64; later runs decode
   * that stored value, so the IV stays the same across launches.
   */
  private static byte[] initIv() {
    Preference<String> keyStore = KMS.keyStore(Eko.get());
    byte[] iv;
    if (!keyStore.isSet()) {
      SecureRandom random = new SecureRandom();
      iv = random.generateSeed(16);
      keyStore.set(Base64.encodeToString(iv, Base64.NO_WRAP));
      Timber.i("NEW iv: %s", keyStore.get());
    } else {
      iv = Base64.decode(keyStore.get(), Base64.NO_WRAP);
      Timber.i("OLD iv: %s", keyStore.get());
    }
    return iv;
  }
}
