/*
 * Step that checks the existing PIN: the fragment judges each committed entry, and only a rejected
 * one triggers the fade.
 */
package com.jalvelio.android.pin;

import android.view.View;

import com.jalvelio.android.pin.view.PinputView;

/**
 * Controller for entering the existing PIN; a wrong one is cleared for another try.
 */
class VerifyPinViewController extends BaseViewController {
  VerifyPinViewController(PinFragment fragment, View fragmentView) {
    super(fragment, fragmentView);
  }

  @Override PinputView.OnCommitListener provideListener() {
    return new PinputView.OnCommitListener() {
      @Override
      public void onPinCommit(PinputView view, String submitPin) {
        // A correct PIN leaves the dots full, and the fragment has already told its listener.
        if (!mPinFragment.onPinVerificationEntered(submitPin)) {
          getOutAndInAnim(mPinputView, mPinputView).start();
        }
      }
    };
  }

  @Override void initUI() {
    mHeaderText.setText(String.format(mContext.getString(R.string.verify_n_digit_pin),
        mPinputView.getPinLen()));
  }
}
