package com.jalvelio.android.pin;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Shows the PIN pad. For creation the PIN is asked twice and saved through the configuration's
 * PinSaver when both entries match; for verification the entry is checked by its Validator. The
 * hosting activity is told through Listener.
 */
public class PinFragment extends Fragment {
  public interface Listener {
    void onValidated();

    void onPinCreated();
  }

  private PinFragmentConfiguration mConfig;
  private boolean mForCreation;
  private Listener mListener;
  private View mRootView;
  private String mFirstPin;

  public static PinFragment newInstanceForCreation(PinFragmentConfiguration config) {
    PinFragment fragment = new PinFragment();
    fragment.mConfig = config;
    fragment.mForCreation = true;
    return fragment;
  }

  public static PinFragment newInstanceForVerification(PinFragmentConfiguration config) {
    PinFragment fragment = new PinFragment();
    fragment.mConfig = config;
    fragment.mForCreation = false;
    return fragment;
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    mListener = (Listener) activity;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.layout_pin_view, container, false);
    if (mForCreation) {
      new CreatePinViewController(this, mRootView);
    } else {
      new VerifyPinViewController(this, mRootView);
    }
    return mRootView;
  }

  /** The first entry of a new PIN: ask for it again. */
  void onPinCreationEntered(String pin) {
    mFirstPin = pin;
    new ConfirmPinViewController(this, mRootView);
  }

  /** The second entry of a new PIN: save it when it matches the first, else start over. */
  void onPinConfirmationEntered(String pin) {
    if (pin.equals(mFirstPin)) {
      mConfig.getPinSaver().save(pin);
      Toast.makeText(getActivity(), R.string.pin_created, Toast.LENGTH_SHORT).show();
      mListener.onPinCreated();
    } else {
      Toast.makeText(getActivity(), R.string.pin_mismatch, Toast.LENGTH_SHORT).show();
      new CreatePinViewController(this, mRootView);
    }
    mFirstPin = null;
  }

  /** Returns whether the entered PIN is valid; the listener is told when it is. */
  boolean onPinVerificationEntered(String pin) {
    boolean valid = mConfig.getValidator().isValid(pin);
    if (valid) {
      mListener.onValidated();
    } else {
      Toast.makeText(getActivity(), R.string.pin_mismatch, Toast.LENGTH_SHORT).show();
    }
    return valid;
  }
}
