/*
 * Dialog with a title, one text field and two buttons, inflated from a fixed layout and bound with
 * ButterKnife while the builder is filled. Subclasses must supply the title and may override the
 * button labels. The negative button dismisses the dialog, the positive one does nothing unless
 * overridden, and the keyboard is requested visible when the window appears.
 */
package com.syvavia.App;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvavia.eko.R;

public abstract class SimpleEditDialogFragment extends EkoDialogFragment {
    @Bind(R.id.dialog_title_textview)
    TextView titleTextView;

    @Bind(R.id.dialog_text_edittext)
    EditText textEditText;

    @Bind(R.id.dialog_negative_button)
    Button negativeButton;

    @Bind(R.id.dialog_positive_button)
    Button positiveButton;

    @Override
    protected void onBuildDialog(@Nullable Bundle savedInstanceState, AlertDialog.Builder builder, LayoutInflater inflater) {
        Context context = inflater.getContext();
        // Inflate the view
        View content = View.inflate(context, R.layout.fragment_simple_edit_dialog, null);
        builder.setView(content);
        // The views are bound before any of them is used, so the title and button fields below are
        // set.
        ButterKnife.bind(this, content);

        titleTextView.setText(getTitle());

        // A null or empty label keeps the text already set in the layout, and the same holds for
        // the positive button below.
        if (!TextUtils.isEmpty(getNegativeText())) {
            negativeButton.setText(getNegativeText());
        }

        if (!(TextUtils.isEmpty(getPositiveText()))) {
            positiveButton.setText(getPositiveText());
        }
    }

    @Override
    protected void onPrepareDialog(Dialog dialog) {
        super.onPrepareDialog(dialog);

        Window w = dialog.getWindow();
        // Asks for the soft keyboard to be shown when the dialog window appears, so the user can
        // type at once.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    // Mandatory fields
    protected abstract CharSequence getTitle();

    // Optional dialog content fields
    protected CharSequence getNegativeText() { return null; }

    protected CharSequence getPositiveText() { return null; }

    // Getter and setter
    public Editable getDialogText() { return textEditText.getText(); }

    /**
     * Works only after onBuildDialog has bound the text field, which is also true of
     * getDialogText.
     */
    public void setDialogText(CharSequence s) { textEditText.setText(s);}

    @OnClick(R.id.dialog_negative_button)
    protected void onNegativeButtonClick() {
        dismiss();
    }

    /**
     * Does nothing by default, so the dialog stays open unless a subclass dismisses it.
     */
    @OnClick(R.id.dialog_positive_button)
    protected void onPositiveButtonClick() {}
}
