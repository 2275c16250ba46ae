/*
 * Base for each PIN pad step. The constructor finds the input, header and keyboard in the
 * fragment's view, links the keyboard to the input, installs the subclass's commit listener and
 * lets the subclass set the header. A new controller built over the same view replaces the
 * previous listener, which is how the fragment moves between steps.
 */
package com.jalvelio.android.pin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvelio.android.pin.view.PinKeyboardView;
import com.jalvelio.android.pin.view.PinputView;

/**
 * One step of the PIN pad (create, confirm, verify): sets the header text and what happens when a
 * full PIN is committed.
 */
abstract class BaseViewController {
  protected final PinFragment mPinFragment;
  protected final Context mContext;
  protected final PinputView mPinputView;
  protected final TextView mHeaderText;

  BaseViewController(PinFragment fragment, View fragmentView) {
    mPinFragment = fragment;
    mContext = fragmentView.getContext();
    mPinputView = (PinputView) fragmentView.findViewById(R.id.pin_pinputview);
    mHeaderText = (TextView) fragmentView.findViewById(R.id.pin_header_label);
    PinKeyboardView keyboard = (PinKeyboardView) fragmentView.findViewById(R.id.pin_keyboard);
    keyboard.setPinputView(mPinputView);
    // Both abstract methods run inside this constructor, before any subclass field is set, so they
    // may use only this class's fields.
    mPinputView.setOnCommitListener(provideListener());
    initUI();
  }

  abstract PinputView.OnCommitListener provideListener();

  abstract void initUI();

  /** Fades out, clears the entry of in, and fades in. */
  Animator getOutAndInAnim(final PinputView out, final PinputView in) {
    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(out, View.ALPHA, 1f, 0f);
    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(in, View.ALPHA, 0f, 1f);
    fadeIn.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationStart(Animator animation) {
        // Clearing when the fade-in starts means the dots empty while the view is fully
        // transparent.
        in.setText("");
      }
    });
    AnimatorSet set = new AnimatorSet();
    set.playSequentially(fadeOut, fadeIn);
    return set;
  }
}
