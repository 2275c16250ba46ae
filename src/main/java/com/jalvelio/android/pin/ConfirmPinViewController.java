/*
 * Second step of PIN creation: on commit it hands the entry to the fragment, then fades the dots
 * out and brings them back empty.
 */
package com.jalvelio.android.pin;

import android.animation.Animator;
import android.view.View;

import com.jalvelio.android.pin.view.PinputView;

/**
 * Controller for entering a new PIN the second time; PinFragment compares it with the first.
 */
class ConfirmPinViewController extends BaseViewController {
  ConfirmPinViewController(PinFragment fragment, View fragmentView) {
    super(fragment, fragmentView);
  }

  @Override PinputView.OnCommitListener provideListener() {
    return new PinputView.OnCommitListener() {
      @Override
      public void onPinCommit(PinputView view, String submitPin) {
        // The fade starts after the fragment call, which on a mismatch has already put a new
        // create controller on these same views. The cleared entry then serves that step.
        Animator doneAnimation = getOutAndInAnim(mPinputView, mPinputView);
        mPinFragment.onPinConfirmationEntered(submitPin);
        doneAnimation.start();
      }
    };
  }

  @Override void initUI() {
    mHeaderText.setText(String.format(mContext.getString(R.string.confirm_n_digit_pin),
        mPinputView.getPinLen()));
  }
}
