/*
 * Binds HomeFragment's three view fields and three click handlers by looking up each required view
 * by resource id in the given source, and clears the fields again in unbind. Every lookup goes
 * through findRequiredView, so a layout missing any of these ids fails at bind time with the
 * quoted field or method description. bind therefore has to run once the fragment's layout exists,
 * and unbind after it is torn down.
 */
package com.syvavia.Home;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.syvavia.eko.R;
import com.syvavia.eko.Views.AnimatedFabFrameLayout;

public class HomeFragment$$ViewBinder<T extends HomeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.create_chat_fab, "field 'mAnimatedFab'");
    target.mAnimatedFab = finder.castView(view, R.id.create_chat_fab, "field 'mAnimatedFab'");
    view = finder.findRequiredView(source, R.id.sheet_create_chat, "field 'mSheetView'");
    target.mSheetView = view;
    view = finder.findRequiredView(source, R.id.sheet_overlay, "field 'mOverlayView'");
    target.mOverlayView = view;
    view = finder.findRequiredView(source, R.id.create_direct_message, "method 'onCreateDirectMessage'");
    // Each tap on the create entries is forwarded through a debouncing listener to the matching
    // handler on the target fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreateDirectMessage();
      }
    });
    view = finder.findRequiredView(source, R.id.create_group_chat, "method 'onCreateGroupChat'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreateGroupChat();
      }
    });
    view = finder.findRequiredView(source, R.id.create_workspace, "method 'onCreateWorkspace'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreateWorkspace();
      }
    });
  }

  /**
   * Only the three fields are cleared here; the click listeners set in bind stay attached to their
   * views.
   */
  @Override public void unbind(T target) {
    target.mAnimatedFab = null;
    target.mSheetView = null;
    target.mOverlayView = null;
  }
}
