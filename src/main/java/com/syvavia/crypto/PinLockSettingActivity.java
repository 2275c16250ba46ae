/*
 * Screen that adds a PIN when none is set, or removes it once the current PIN is verified, then
 * re-encrypts the Realm key to match. onCreate picks creation or verification mode from PinLock's
 * stored flag; a saved PIN reaches onNewPin through the configuration's saver, and a passed check
 * reaches onValidated. Both paths update the app's PIN and then run ChangeRealmEncryptionRequest
 * on this activity's SpiceManager, finishing on success or showing the error in a dialog.
 */
package com.syvavia.crypto;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.anotherdev.android.robospice.RoboSpice;
import com.syvavia.App.Eko;
import com.syvavia.crypto.request.ChangeRealmEncryptionRequest;
import com.syvavia.crypto.service.CryptoService;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Activities.RoboSpiceActivity;
import com.syvavia.eko.Fragments.ConfirmDialogFragment;
import com.syvavia.eko.R;
import com.octo.android.robospice.SpiceManager;
import com.jalvelio.android.pin.PinFragment;

import rx.functions.Action1;

import timber.log.Timber;

public class PinLockSettingActivity extends BaseActivity implements RoboSpiceActivity,
    PinFragment.Listener,
    EkoPinFragmentConfiguration.OnNewPinCreatedListener, View.OnTouchListener {
  private final Eko mApp = Eko.get();

  @Bind(R.id.pin_lock_setting_layout) View mPinLockLayout;
  @Bind(R.id.ban_touch_even) View mBanTouch;
  private boolean mIsPinChanged;

  private final SpiceManager mSpiceManager = new SpiceManager(CryptoService.class);

  @NonNull @Override public SpiceManager getSpiceManager() {
    return mSpiceManager;
  }

  private final View.OnClickListener mFinishOnClick = new View.OnClickListener() {
    @Override public void onClick(View v) {
      finish();
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pin_lock_setting);
    ButterKnife.bind(this);
    EkoPinFragmentConfiguration config = new EkoPinFragmentConfiguration(this);
    config.setOnNewPinCreatedListener(this);
    PinFragment fragment;
    // The flag is written by EkoPinFragmentConfiguration's saver, so once a PIN exists this screen
    // opens in verification mode, which leads to removal.
    if (PinLock.keyStore(this).isSet()) {
      fragment = PinFragment.newInstanceForVerification(config);
    } else {
      fragment = PinFragment.newInstanceForCreation(config);
    }

    getFragmentManager().beginTransaction().replace(R.id.pin_lock_setting_layout, fragment).commit();
  }

  /**
   * Sends the app's current PIN, the current Realm key when one exists (otherwise null) and
   * newPlainKey to the request; success finishes the screen, failure logs and shows the message,
   * and mIsPinChanged records which happened.
   */
  public void changeEncryption(final int msgId, final byte[] newPlainKey) {
    byte[] plainKey = null;
    if (mApp.hasRealmKey()) {
      plainKey = mApp.getRealmKey();
    }
    RoboSpice.with(getSpiceManager())
        .execute(ChangeRealmEncryptionRequest.create(mApp.getPin(), plainKey, newPlainKey))
        .subscribe(new Action1<Boolean>() {
          @Override public void call(Boolean success) {
            finish();
            mIsPinChanged = true;
          }
        }, new Action1<Throwable>() {
          @Override public void call(Throwable throwable) {
            Timber.e(throwable, "onError");
            showDialogConfirm(throwable.getMessage());
            mIsPinChanged = false;
          }
        });
  }

  /**
   * The PIN is set first so that mApp.getPin() inside changeEncryption already returns the new
   * value.
   */
  @Override public void onNewPin(String pin) {
    mApp.setPin(pin);
    RealmEncryption.initKey();
    changeEncryption(R.string.pin_added, null);
  }

  @Override public void onPinCreated() {
    // From here on, touches on mBanTouch are consumed by onTouch.
    mBanTouch.setOnTouchListener(this);
  }

  /**
   * Clearing the flag makes later launches open in creation mode; the app's PIN is nulled before
   * changeEncryption reads it.
   */
  @Override public void onValidated() {
    PinLock.keyStore(this).delete();
    mApp.setPin(null);
    changeEncryption(R.string.pin_removed, null);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (mIsPinChanged) {
    }
  }

  /**
   * The dialog cannot be cancelled, so it closes only through its OK button.
   */
  private void showDialogConfirm(String message) {
    ConfirmDialogFragment dialog =
        ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback() {
          @Override public void run() {
            if (doConfirm) finish();
          }
        }, message, getString(android.R.string.ok), "");
    dialog.setCancelable(false);
    dialog.show(getFragmentManager(), "com.syvavia.eko.ConfirmDialog");
  }

  // Swallows all touches once a new PIN has been created.
  @Override public boolean onTouch(View v, MotionEvent event) {
    return true;
  }
}
