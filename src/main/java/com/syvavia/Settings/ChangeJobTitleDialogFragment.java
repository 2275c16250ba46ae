/*
 * Dialog that edits a job title passed in through its arguments and hands the edited text to a
 * listener. The caller must put the current title under BUNDLE_EXTRA_JOB_TITLE and set a delegate
 * before showing it. onCreateView pre-fills the field, and Save runs changeJobTitle, which hides
 * the keyboard, reports the text and dismisses. If no delegate is set, Save does nothing at all
 * and the dialog stays open.
 */
package com.syvavia.Settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Utilities;

public class ChangeJobTitleDialogFragment extends DialogFragment {


    public static final String BUNDLE_EXTRA_JOB_TITLE = "com.syvavia.eko.job_title";

    private final static String TAG = "EMAIL_FRAGMENT";
    private EditText jobTitle;
    private ChangeJobTitleClickedListener changeDelegate;

    public void setDelegate(ChangeJobTitleClickedListener delegate) {
        changeDelegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View v = inflater.inflate(R.layout.fragment_job_title_dialog, container, false);
        jobTitle = (EditText)v.findViewById(R.id.jobTitle);
        jobTitle.setText(getArguments().getString(BUNDLE_EXTRA_JOB_TITLE));
        // Places the cursor after the pre-filled title so typing appends to it.
        jobTitle.setSelection(jobTitle.length());

        Button saveButton = (Button)v.findViewById(R.id.saveButton);
        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeJobTitle();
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
        // Asks for the soft keyboard to appear as soon as the dialog is shown.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }



    private void changeJobTitle() {
        // An empty entry is still reported, as an empty string; no validation is done here.
        if (changeDelegate != null) {
            Utilities.hideKeyboard(jobTitle);
            String entry = jobTitle.getText().toString();
            changeDelegate.changeJobTitle(entry.length() > 0 ? entry : "");
            dismiss();
        }
    }


    /**
     * Implemented by the caller, which receives the raw entered text and decides what to do with
     * it.
     */
    public interface ChangeJobTitleClickedListener {
        void changeJobTitle(String jobTitle);
    }
}
