package com.jalvelio.android.pin;

/**
 * Tells whether an entered PIN is the stored one.
 */
public interface Validator {
  boolean isValid(String pin);
}
