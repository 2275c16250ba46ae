/*
 * PIN helpers: a string preference in the app's shared preferences whose presence marks that a PIN
 * exists, and PBKDF2 key derivation from a PIN and salt.
 */
package com.syvavia.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;

import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import timber.log.Timber;

public class PinLock {
  private static final String TAG = PinLock.class.getSimpleName();
  private static final String PREFERENCE_KEY = "com.ekocustom.csos.pin.lock";
  private static final int KEY_LEN = 256;

  public static final char[] DEFAULT_PIN = { '1', '2', '3', '4' };
  public static final byte[] DEFAULT_SALT = new byte[] { 0 };

  /**
   * Each call builds a new wrapper over the same preferences file and key, so every caller reads
   * and writes the same stored value.
   */
  public static Preference<String> keyStore(Context context) {
    SharedPreferences pref = context.getSharedPreferences("Eko.sharedPreferences", Context.MODE_PRIVATE);
    return RxSharedPreferences.create(pref).getString(PREFERENCE_KEY);
  }

  /**
   * Derives KEY_LEN bits (32 bytes) with PBKDF2-HMAC-SHA1 over 1000 iterations; any failure is
   * logged and a freshly allocated array is returned instead of throwing.
   */
  public static byte[] genKey(char[] pin, byte[] salt) {
    byte[] encoded;
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      KeySpec spec = new PBEKeySpec(pin, salt, 1000, KEY_LEN);
      SecretKey key = factory.generateSecret(spec);
      encoded = key.getEncoded();
    } catch (Exception e) {
      Timber.e(e, TAG);
      encoded = new byte[KEY_LEN];
    }
    return encoded;
  }
}
