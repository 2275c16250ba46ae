/*
 * Binds NewGroupChatActivity's two view fields from source. A missing groupDataContainer or
 * createText fails with the field name, the text view is cast to TextView, and unbind sets both
 * fields back to null.
 */
package com.syvavia.NewGroup;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syvavia.eko.R;

public class NewGroupChatActivity$$ViewBinder<T extends NewGroupChatActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.groupDataContainer, "field 'mGroupDataView'");
    target.mGroupDataView = view;
    view = finder.findRequiredView(source, R.id.createText, "field 'mCreateTextView'");
    target.mCreateTextView = finder.castView(view, R.id.createText, "field 'mCreateTextView'");
  }

  @Override public void unbind(T target) {
    target.mGroupDataView = null;
    target.mCreateTextView = null;
  }
}
