/*
 * Extends the group-chat binder with one more view, the create button, bound after the parent's
 * views and cleared after them.
 */
package com.syvavia.NewGroup;

import android.view.View;

import butterknife.ButterKnife;

import com.syvavia.eko.R;

public class NewDirectMessageActivity$$ViewBinder<T extends NewDirectMessageActivity> extends NewGroupChatActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.create, "field 'mCreateView'");
    // The button is stored as a plain View, so no cast is done.
    target.mCreateView = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCreateView = null;
  }
}
