/*
 * Dialog for renaming a thread, pre-filled from the BUNDLE_EXTRA_THREAD_NAME argument with the
 * cursor at the end and the keyboard shown. Save refuses empty or blank text with an inline error;
 * otherwise it hides the keyboard, passes the text to the delegate set through setDelegate and
 * dismisses. Cancel simply dismisses.
 */
package com.syvavia.Thread;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Utilities;

public class ChangeThreadNameDialogFragment extends DialogFragment {
    private static final String TAG = "ABOUT_FRAGMENT";
    private ChangeThreadNameClickedListener changeDelegate;
    public static final String BUNDLE_EXTRA_THREAD_NAME = "com.syvavia.eko.threadName";
    private EditText name;

    public void setDelegate(ChangeThreadNameClickedListener delegate) {
        this.changeDelegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title removal has to be requested before the dialog's content is set, so it happens here
        // rather than after inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.fragment_thread_edit_dialog, container, false);
        name = (EditText) v.findViewById(R.id.name);
        // The caller must supply an arguments bundle; the current name is read from it under
        // BUNDLE_EXTRA_THREAD_NAME.
        name.setText(getArguments().getString(BUNDLE_EXTRA_THREAD_NAME));
        name.setSelection(name.length());

        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence text = name.getText();
                // Text of only spaces, such as "   ", trims to empty and shows the error, leaving
                // the dialog open.
                if (TextUtils.isEmpty(text) || text.toString().trim().isEmpty()) {
                    name.setError(getString(R.string.empty_error));
                } else {
                    changeName();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the soft keyboard as soon as the dialog appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    private void changeName() {
        // Without a delegate, save does nothing and the dialog stays open.
        if (changeDelegate != null) {
            Utilities.hideKeyboard(name);
            String newName = name.getText().toString();
            // The name is passed exactly as typed, including any leading or trailing spaces.
            changeDelegate.changeName((newName.length() > 0) ? newName : "");
            dismiss();
        }
    }

    /**
     * Implemented by the caller to receive the accepted name.
     */
    public interface ChangeThreadNameClickedListener {
        public void changeName(String newName);
    }
}
