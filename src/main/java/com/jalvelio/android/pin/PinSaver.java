package com.jalvelio.android.pin;

/**
 * Stores a newly created PIN.
 */
public interface PinSaver {
  void save(String pin);
}
