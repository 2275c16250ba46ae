package com.jalvelio.android.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * How a PinFragment saves and checks the PIN. By default the PIN's hash is kept in the library's
 * own preferences and an entered PIN is valid when its hash is the stored one.
 */
public class PinFragmentConfiguration {
  private static final String PREFERENCES = "com.jalvelio.android.pin";
  private static final String PIN_KEY = "pin";

  private PinSaver mPinSaver;
  private Validator mValidator;

  public PinFragmentConfiguration(Context context) {
    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    mPinSaver = new PinSaver() {
      @Override public void save(String pin) {
        prefs.edit().putString(PIN_KEY, hash(pin)).apply();
      }
    };
    mValidator = new Validator() {
      @Override public boolean isValid(String pin) {
        return hash(pin).equals(prefs.getString(PIN_KEY, null));
      }
    };
  }

  public PinFragmentConfiguration pinSaver(PinSaver pinSaver) {
    mPinSaver = pinSaver;
    return this;
  }

  public PinFragmentConfiguration validator(Validator validator) {
    mValidator = validator;
    return this;
  }

  public PinSaver getPinSaver() {
    return mPinSaver;
  }

  public Validator getValidator() {
    return mValidator;
  }

  private static String hash(String pin) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(pin.getBytes());
      return Base64.encodeToString(digest, Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
