package com.jalvelio.android.pin;

import android.animation.Animator;
import android.view.View;

import com.jalvelio.android.pin.view.PinputView;

/**
 * Controller that handles all view state logic for creating a PIN for the first time. Will let
 * PinFragment know when an initial PIN has been entered and received commit callback.
 */
class CreatePinViewController extends BaseViewController {
  CreatePinViewController(PinFragment fragment,
                                 View fragmentView) {
    super(fragment, fragmentView);
  }

  @Override PinputView.OnCommitListener provideListener() {
    return new PinputView.OnCommitListener() {
      @Override
      public void onPinCommit(PinputView view, String submitPin) {
        // The animation is built before the fragment is told of the PIN and is started only after
        // that call returns.
        Animator doneAnimation = getOutAndInAnim(mPinputView, mPinputView);
        mPinFragment.onPinCreationEntered(submitPin);
        doneAnimation.start();
      }
    };
  }

  @Override void initUI() {
    // The view's PIN length fills the string's placeholder, so a length of 4 puts 4 into the
    // header.
    String pinCreate = String.format(mContext.getString(R.string.create_n_digit_pin),
        mPinputView.getPinLen());
    mHeaderText.setText(pinCreate);
  }
}
