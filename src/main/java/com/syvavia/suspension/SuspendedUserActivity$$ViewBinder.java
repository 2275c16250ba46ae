/*
 * Copies the countdown view from the inflated layout into the activity's mCountdownView field when
 * ButterKnife.bind runs, and sets it back to null on unbind.
 */
package com.syvavia.suspension;

import android.view.View;

import butterknife.ButterKnife;

import cn.iwgang.countdownview.CountdownView;

import com.syvavia.eko.R;

public class SuspendedUserActivity$$ViewBinder<T extends SuspendedUserActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the id is absent from the
    // layout.
    view = finder.findRequiredView(source, R.id.suspension_countdown_view, "field 'mCountdownView'");
    target.mCountdownView = (CountdownView) finder.castView(view, R.id.suspension_countdown_view, "field 'mCountdownView'");
  }

  @Override
  public void unbind(T target) {
    target.mCountdownView = null;
  }
}
