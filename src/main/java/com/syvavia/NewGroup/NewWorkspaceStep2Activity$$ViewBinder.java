/*
 * Binds NewWorkspaceStep2Activity's views: it stores the group data container and the create label
 * in their fields and sends clicks on the create button to onCreateWorkspace. unbind clears both
 * fields.
 */
package com.syvavia.NewGroup;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.syvavia.eko.R;

public class NewWorkspaceStep2Activity$$ViewBinder<T extends NewWorkspaceStep2Activity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.groupDataContainer, "field 'mGroupDataView'");
    target.mGroupDataView = view;
    view = finder.findRequiredView(source, R.id.createText, "field 'mCreateTextView'");
    target.mCreateTextView = finder.castView(view, R.id.createText, "field 'mCreateTextView'");
    // The create button gets only a debounced click listener, so repeated quick taps do not start
    // several creations.
    view = finder.findRequiredView(source, R.id.create, "method 'onCreateWorkspace'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreateWorkspace();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mGroupDataView = null;
    target.mCreateTextView = null;
  }
}
