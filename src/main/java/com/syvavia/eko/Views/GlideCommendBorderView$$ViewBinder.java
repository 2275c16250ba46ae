/*
 * Binds the two @Bind fields of GlideCommendBorderView by looking each id up in the source and
 * casting it to the field type. unbind clears both fields. findRequiredView fails when an id is
 * absent, and the quoted field names only label such errors.
 */
package com.syvavia.eko.Views;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.syvavia.eko.R;

public class GlideCommendBorderView$$ViewBinder<T extends com.syvavia.eko.Views.GlideCommendBorderView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.commend_imageview, "field 'mCommendImageView'");
    target.mCommendImageView = finder.castView(view, R.id.commend_imageview, "field 'mCommendImageView'");
    view = finder.findRequiredView(source, R.id.commend_border_view, "field 'mCommendBorder'");
    target.mCommendBorder = finder.castView(view, R.id.commend_border_view, "field 'mCommendBorder'");
  }

  @Override public void unbind(T target) {
    target.mCommendImageView = null;
    target.mCommendBorder = null;
  }
}
