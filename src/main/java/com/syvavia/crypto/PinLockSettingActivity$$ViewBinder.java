/*
 * Binds the two views PinLockSettingActivity marks with @Bind; findRequiredView fails if either id
 * is missing from the layout, and unbind nulls both fields so the activity stops holding them.
 */
package com.syvavia.crypto;

import android.view.View;

import butterknife.ButterKnife;

import com.syvavia.eko.R;

public class PinLockSettingActivity$$ViewBinder<T extends PinLockSettingActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pin_lock_setting_layout, "field 'mPinLockLayout'");
    target.mPinLockLayout = view;
    view = finder.findRequiredView(source, R.id.ban_touch_even, "field 'mBanTouch'");
    target.mBanTouch = view;
  }

  @Override public void unbind(T target) {
    target.mPinLockLayout = null;
    target.mBanTouch = null;
  }
}
