/*
 * Copies the upgrade button and the message text view from the inflated layout into
 * ForceUpgradeActivity's fields when ButterKnife.bind runs, and sets both back to null on unbind.
 */
package com.syvavia.upgrade;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syvavia.eko.R;

public class ForceUpgradeActivity$$ViewBinder<T extends ForceUpgradeActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the id is missing, and castView
    // fails when the view has another type.
    view = finder.findRequiredView(source, R.id.btn_upgrade, "field 'btnUpgrade'");
    target.btnUpgrade = (Button) finder.castView(view, R.id.btn_upgrade, "field 'btnUpgrade'");
    view = finder.findRequiredView(source, R.id.message, "field 'txtMessage'");
    target.txtMessage = (TextView) finder.castView(view, R.id.message, "field 'txtMessage'");
  }

  @Override
  public void unbind(T target) {
    target.btnUpgrade = null;
    target.txtMessage = null;
  }
}
