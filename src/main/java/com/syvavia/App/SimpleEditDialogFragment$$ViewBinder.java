/*
 * Binds SimpleEditDialogFragment's title, text field and two buttons from the given source by id.
 * It routes each button's click to the fragment's handler through a debouncing listener, and
 * unbind clears the same four fields.
 */
package com.syvavia.App;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.syvavia.eko.R;

public class SimpleEditDialogFragment$$ViewBinder<T extends SimpleEditDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup carries a description of the field and method, so a missing view can be reported
    // by name.
    view = finder.findRequiredView(source, R.id.dialog_title_textview, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.dialog_title_textview, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.dialog_text_edittext, "field 'textEditText'");
    target.textEditText = finder.castView(view, R.id.dialog_text_edittext, "field 'textEditText'");
    view = finder.findRequiredView(source, R.id.dialog_negative_button, "field 'negativeButton' and method 'onNegativeButtonClick'");
    target.negativeButton = finder.castView(view, R.id.dialog_negative_button, "field 'negativeButton'");
    // The debouncing listener drops a click that comes right after another one, so a quick double
    // tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNegativeButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.dialog_positive_button, "field 'positiveButton' and method 'onPositiveButtonClick'");
    target.positiveButton = finder.castView(view, R.id.dialog_positive_button, "field 'positiveButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPositiveButtonClick();
      }
    });
  }

  @Override public void unbind(T target) {
    // Unbinding drops the view references, but the click listeners stay on the views.
    target.titleTextView = null;
    target.textEditText = null;
    target.negativeButton = null;
    target.positiveButton = null;
  }
}
