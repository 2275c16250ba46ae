/*
 * Binds ImageFragment's mImageView to the view with id imageview in bind, where findRequiredView
 * throws a message naming the field if the view is absent, and sets the field back to null in
 * unbind.
 */
package com.syvavia.eko.Fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.syvavia.eko.R;
import com.callaro.ZoomableDraweeView;

public class ImageFragment$$ViewBinder<T extends com.syvavia.eko.Fragments.ImageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageview, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.imageview, "field 'mImageView'");
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
  }
}
