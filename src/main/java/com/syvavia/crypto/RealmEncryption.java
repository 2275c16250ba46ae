/*
 * Manages the Realm database key: generates a random key, wraps or unwraps it with AES/CBC under a
 * caller-supplied key, and keeps the wrapped key as Base64 text in the app's shared preferences. A
 * second preference names the current Realm file and defaults to REALM_1.
 */
package com.syvavia.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RealmEncryption {
  private static final String TAG = RealmEncryption.class.getSimpleName();

  private static final String KEY_STORE_KEY = "com.ekocustom.csos.realm.encryption.key";
  private static final String REALM_FILE_KEY = "com.ekocustom.csos.realm.file.name";
  private static final String KEY_ALGORITHM = "AES";
  public static final int KEY_LEN_IN_BIT = 512;
  public static final int KEY_LEN_IN_BYTE = 64;
  public static final String REALM_1 = "r1.realm";
  public static final String REALM_2 = "r2.realm";

  public static Preference<String> keyStore(Context context) {
    SharedPreferences pref =
        context.getSharedPreferences("Eko.sharedPreferences", Context.MODE_PRIVATE);
    return RxSharedPreferences.create(pref).getString(KEY_STORE_KEY);
  }

  public static Preference<String> realmFile(Context context) {
    SharedPreferences pref =
        context.getSharedPreferences("Eko.sharedPreferences", Context.MODE_PRIVATE);
    return RxSharedPreferences.create(pref).getString(REALM_FILE_KEY, REALM_1);
  }

  /**
   * Asks the AES KeyGenerator for KEY_LEN_IN_BIT bits; if that throws, it logs and fills
   * KEY_LEN_IN_BYTE bytes from the same SecureRandom, so either path gives 64 bytes (512 / 8).
   */
  public static byte[] initKey() {
    byte[] encoded;
    SecureRandom random = new SecureRandom();
    try {
      KeyGenerator keyGen = KeyGenerator.getInstance(KEY_ALGORITHM);
      keyGen.init(KEY_LEN_IN_BIT, random);
      encoded = keyGen.generateKey().getEncoded();
    } catch (Exception e) {
      Log.e(TAG, "", e);
      encoded = new byte[KEY_LEN_IN_BYTE];
      random.nextBytes(encoded);
    }
    return encoded;
  }

  /**
   * Base64 without line wrapping keeps the result as a single preference string; decryptKey
   * reverses both steps and needs the same key.
   */
  public static String encryptKey(byte[] key, byte[] plainKey) throws GeneralSecurityException {
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, plainKey);
    return Base64.encodeToString(encrypted, Base64.NO_WRAP);
  }

  public static byte[] decryptKey(byte[] key, String encryptedKey) throws GeneralSecurityException {
    byte[] input = Base64.decode(encryptedKey, Base64.NO_WRAP);
    return cipher(Cipher.DECRYPT_MODE, key, input);
  }

  /**
   * AES accepts a key of only 16, 24 or 32 bytes, otherwise init throws. With PKCS5 padding a
   * 64-byte input gains a full 16-byte pad block and becomes 80 bytes, which encryptKey turns into
   * 108 Base64 characters.
   */
  private static byte[] cipher(int opmode, byte[] key, byte[] input) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_ALGORITHM);
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    cipher.init(opmode, secretKeySpec, iv);
    return cipher.doFinal(input);
  }
}
