/*
 * Keeps the message in the fragment's arguments rather than in a field, so it survives
 * re-creation. The dialog is rebuilt from those arguments each time onCreateDialog runs.
 */
package com.syvavia.eko.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

// Shows an error message with one button that closes it
public class ErrorDialogFragment extends DialogFragment {
    private static final String BUNDLE_EXTRA_MESSAGE = "com.syvavia.eko.DIALOG_MESSAGE";

    /**
     * A restored fragment comes back through this constructor with only its arguments, which is
     * why newInstance is the way to pass the message.
     */
    public ErrorDialogFragment() { /* exists for DialogFragment to instantiate this fragment */ }

    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_EXTRA_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing a null listener to the positive button means tapping it only dismisses the
        // dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(BUNDLE_EXTRA_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
