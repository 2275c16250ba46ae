/*
 * Binds the dialog's text field after the parent binder has bound its own views. unbind clears
 * that reference, again after the parent has run.
 */
package com.syvavia.NewGroup;

import android.view.View;

import butterknife.ButterKnife;

import com.syvavia.App.SimpleEditDialogFragment$$ViewBinder;
import com.syvavia.eko.R;

public class NewChatCompatDialogFragment$$ViewBinder<T extends NewChatCompatDialogFragment> extends SimpleEditDialogFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails with the quoted field name when the layout lacks
    // dialog_text_edittext, rather than leaving textEditText null.
    view = finder.findRequiredView(source, R.id.dialog_text_edittext, "field 'textEditText'");
    target.textEditText = finder.castView(view, R.id.dialog_text_edittext, "field 'textEditText'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.textEditText = null;
  }
}
