/*
 * A base dialog that keeps the SimpleEditDialogFragment layout but hides its text field and labels
 * the positive button with the "continue" string, so subclasses show a confirm-style dialog
 * without text entry.
 */
package com.syvavia.NewGroup;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import butterknife.Bind;

import com.syvavia.App.SimpleEditDialogFragment;
import com.syvavia.eko.R;

public abstract class NewChatCompatDialogFragment extends SimpleEditDialogFragment {
    @Bind(R.id.dialog_text_edittext)
    EditText textEditText;

    @Override
    protected void onBuildDialog(@Nullable Bundle savedInstanceState, AlertDialog.Builder builder, LayoutInflater inflater) {
        super.onBuildDialog(savedInstanceState, builder, inflater);
        // Runs after the base build so the text field is hidden once the dialog has been set up.
        textEditText.setVisibility(View.GONE);
    }

    @Override
    protected CharSequence getPositiveText() {
        return getString(R.string.continue_);
    }
}
