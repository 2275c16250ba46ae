/*
 * Wraps the PIN fragment's default saver and validator with app behavior: a saved PIN also sets
 * PinLock's stored flag, and a PIN that passes validation goes to an optional listener. The
 * constructor reads the defaults before installing the wrappers, so each wrapper calls the
 * original rather than itself.
 */
package com.syvavia.crypto;

import android.content.Context;

import com.jalvelio.android.pin.PinFragmentConfiguration;
import com.jalvelio.android.pin.PinSaver;
import com.jalvelio.android.pin.Validator;

public class EkoPinFragmentConfiguration extends PinFragmentConfiguration {
  private final Context mContext;
  private final PinSaver mDefaultPinSaver;
  private final Validator mDefaultValidator;
  private OnNewPinCreatedListener mNewPinListener;
  private OnValidatedListener mValidatedListener;

  public interface OnNewPinCreatedListener {
    void onNewPin(String pin);
  }

  public interface OnValidatedListener {
    void onValidated(String pin);
  }

  /**
   * The default save runs first, then the flag makes PinLock.keyStore(...).isSet() true, which
   * both activities check to choose verification over creation.
   */
  final PinSaver mPinSaver = new PinSaver() {
    @Override public void save(String pin) {
      mDefaultPinSaver.save(pin);
      PinLock.keyStore(mContext).set("pin_set");
      if (mNewPinListener != null) {
        mNewPinListener.onNewPin(pin);
      }
    }
  };

  /**
   * The listener is told only about a valid PIN and never changes the result.
   */
  final Validator mValidator = new Validator() {
    @Override public boolean isValid(String pin) {
      boolean valid = mDefaultValidator.isValid(pin);
      if (valid && mValidatedListener != null) {
        mValidatedListener.onValidated(pin);
      }
      return valid;
    }
  };

  public EkoPinFragmentConfiguration(Context context) {
    super(context);
    mContext = context;
    mDefaultPinSaver = getPinSaver();
    mDefaultValidator = getValidator();
    pinSaver(mPinSaver);
    validator(mValidator);
  }

  public void setOnNewPinCreatedListener(OnNewPinCreatedListener listener) {
    mNewPinListener = listener;
  }

  public void setValidatedListener(OnValidatedListener listener) {
    mValidatedListener = listener;
  }
}
