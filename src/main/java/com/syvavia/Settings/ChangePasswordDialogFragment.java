/*
 * Dialog that collects the old password, a new password and its confirmation, with a toggle that
 * reveals or masks all three fields. After local validation it calls
 * AccountManager.updatePassword. The save button is disabled and a progress bar shows until the
 * callback returns. The callback then runs on the UI thread, restores the button, and either shows
 * the error message or dismisses. No listener is involved: the request is sent whenever validation
 * passes.
 */
package com.syvavia.Settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavia.App.AccountManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.Utilities;

public class ChangePasswordDialogFragment extends DialogFragment {

    private final static String TAG = "PWD_FRAGMENT";
    private EditText newPassword, confirmPassword, oldPassword;
    private Button saveButton;
    private TextView errorText, showAll;
    private ProgressBar progressBar;
    /**
     * Holds the state of the show/hide label; toggleShow flips it on each tap.
     */
    boolean showingAll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View v = inflater.inflate(R.layout.fragment_pwd, container, false);

        oldPassword = (EditText)v.findViewById(R.id.oldPass);
        newPassword = (EditText)v.findViewById(R.id.newPass);
        confirmPassword = (EditText)v.findViewById(R.id.confirmPass);
        errorText = (TextView) v.findViewById(R.id.error);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        showAll = (TextView) v.findViewById(R.id.showAll);
        // The toggle text takes its colour from CustomNetworkValues.AccentColor instead of the
        // layout.
        showAll.setTextColor(CustomNetworkValues.AccentColor());
        saveButton = (Button) v.findViewById(R.id.saveButton);
        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);

        showAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShow(oldPassword, newPassword, confirmPassword);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Focuses the old-password field first; together with the visible soft-input mode, the
        // keyboard opens on it.
        oldPassword.requestFocus();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    /**
     * Flips the label from showingAll, but decides each field's new masking from that field's own
     * current transformation method.
     */
    private void toggleShow(EditText... editTextArr) {
        showingAll = !showingAll;
        showAll.setText(showingAll ? R.string.hide_all : R.string.show_all);

        for (EditText et : editTextArr) {
            // Reads the cursor position before swapping the transformation and puts it back
            // afterwards, so the caret stays where the user left it.
            int index = et.getSelectionEnd();
            if(et.getTransformationMethod() instanceof PasswordTransformationMethod){
                et.setTransformationMethod(new SingleLineTransformationMethod());
            }
            else {
                et.setTransformationMethod(new PasswordTransformationMethod());
            }
            et.setSelection(index);
        }
    }



    private void changePassword() {
        errorText.setVisibility(View.GONE);
        if (!validateInputAndUpdateView()) {
            return;
        }

            //set spinner here
            saveButton.setText("");
            saveButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setAlpha(0.8f);

            // The new password is the first argument and the old password the second.
            AccountManager.getInstance().updatePassword(newPassword.getText().toString(), oldPassword.getText().toString(), new CallbackWithError() {
                @Override
                public void run(final boolean success, final String errMsg) {
                    Utilities.runOnUIThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            saveButton.setText(R.string.save);
                            saveButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            saveButton.setAlpha(1.0f);
                            if (!success) {
                                // The message from AccountManager is shown as given, with no
                                // prefix.
                                errorText.setText(errMsg);
                                errorText.setVisibility(View.VISIBLE);
                            }
                            else {
                                Utilities.hideKeyboard(oldPassword);
                                Toast.makeText(getActivity(), R.string.password_change_success, Toast.LENGTH_SHORT).show();
                                ChangePasswordDialogFragment.this.dismiss();
                            }
                        }
                    });
                }
            });
    }

    /**
     * Rules: the old password must be non-empty; the new one non-empty and at least 6 characters;
     * the confirmation non-empty and equal to the new one. All three are checked every time, so
     * several errors can show at once. For example, new "abc12" and confirm "abc12" flags the new
     * field as too short, clears the confirm error and returns false.
     */
    private boolean validateInputAndUpdateView() {
        boolean result = true;

        if(oldPassword.getText().length() == 0) {
            oldPassword.setError(getString(R.string.empty_error));
            result = false;
        }
        else {
            oldPassword.setError(null);
        }

        if (newPassword.getText().length() == 0) {
            newPassword.setError(getString(R.string.empty_error));
            result = false;
        }
        else if (newPassword.getText().length() < 6){
            newPassword.setError(getString(R.string.error_input_least_char));
            result = false;
        }
        else {
            newPassword.setError(null);
        }

        if (confirmPassword.getText().length() == 0) {
            confirmPassword.setError(getString(R.string.empty_error));
            result = false;
        }
        else if (!confirmPassword.getText().toString().equals(newPassword.getText().toString())){
            confirmPassword.setError(getString(R.string.error_input_not_match));
            result = false;
        }
        else {
            confirmPassword.setError(null);
        }

        return result;
    }

    public interface ChangePwdClickedListener {
        public void changePwd(String oldPassword, String newPassword);
    }
}
