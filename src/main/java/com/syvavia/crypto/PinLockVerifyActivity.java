/*
 * Lock screen for a set PIN: it finishes at once if PinLock's flag is absent, otherwise shows the
 * PIN fragment in verification mode. A valid PIN is handed to Eko through the configuration's
 * validator, the fragment's onValidated() then finishes the screen, and Back starts GoHomeIntent
 * instead of the default back behavior.
 */
package com.syvavia.crypto;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.syvavia.App.Eko;
import com.syvavia.App.SecurityActivity;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.GoHomeIntent;
import com.jalvelio.android.pin.PinFragment;

public class PinLockVerifyActivity extends BaseActivity implements SecurityActivity,
    PinFragment.Listener,
    EkoPinFragmentConfiguration.OnValidatedListener {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (PinLock.keyStore(this).isSet()) {
      initView();
    } else {
      finish();
    }
  }

  private void initView() {
    setContentView(R.layout.activity_pin_lock_verify);
    ButterKnife.bind(this);
    EkoPinFragmentConfiguration config = new EkoPinFragmentConfiguration(this);
    config.setValidatedListener(this);
    PinFragment pinFragment = PinFragment.newInstanceForVerification(config);
    getFragmentManager().beginTransaction().replace(R.id.pin_lock_verify_layout, pinFragment)
        .commit();
  }

  @Override public void onBackPressed() {
    startActivity(new GoHomeIntent());
  }

  /**
   * Reached from the configuration's validator, only for a PIN that passed the default check.
   */
  @Override public void onValidated(String pin) {
    Eko.get().setPin(pin);
  }

  @Override public void onPinCreated() {
  }

  @Override public void onValidated() {
    finish();
  }
}
