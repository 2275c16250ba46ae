/*
 * Shows a confirm/cancel AlertDialog whose message and two button labels come from up to three
 * strings kept in the arguments bundle, with default string resources for any that are missing.
 * The tapped button reaches the caller through a ConfirmDialogCallback: true for the positive
 * button, false for the negative one.
 */
package com.syvavia.eko.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.syvavia.eko.R;

// Fragment-based DialogFragment
public class ConfirmDialogFragment extends DialogFragment {
    public static final String FRAG_TAG = "com.syvavia.eko.ConfirmDialog";

    private static final String BUNDLE_EXTRA_TITLE = "com.syvavia.eko.DIALOG_TITLE";
    private static final String BUNDLE_EXTRA_CONFIRM = "com.syvavia.eko.DIALOG_CONFIRM";
    private static final String BUNDLE_EXTRA_CANCEL = "com.syvavia.eko.DIALOG_CANCEL";
    private ConfirmDialogCallback callback;

    public ConfirmDialogFragment() { /* exists for DialogFragment to instantiate this fragment */ }

    /* the optional params are title, confirm message, cancel message */
    public static ConfirmDialogFragment newInstance(ConfirmDialogCallback callback, String ... params) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        frag.setCallback(callback);
        Bundle args = new Bundle();

        // The strings are positional, so a confirm label can only be given after a title. For
        // example, params {"Delete?"} sets only the title and both buttons use the defaults.
        // Strings beyond the third are ignored.
        if (params.length > 0)  {
            args.putString(BUNDLE_EXTRA_TITLE, params[0]);

            if (params.length > 1) {
                args.putString(BUNDLE_EXTRA_CONFIRM, params[1]);

                if (params.length > 2) {
                    args.putString(BUNDLE_EXTRA_CANCEL, params[2]);
                }
            }
        }

        // The arguments survive recreation of the fragment, but the callback is a plain field and
        // does not.
        frag.setArguments(args);

        return frag;
    }

    private void setCallback(ConfirmDialogCallback callback) { this.callback = callback; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bundle.getString with a default returns the default when the key is absent, which is
        // what happens for each string newInstance was not given.
        String title = getArguments().getString(BUNDLE_EXTRA_TITLE, getString(R.string.default_dialog_title));
        String confirmMessage =  getArguments().getString(BUNDLE_EXTRA_CONFIRM, getString(R.string.default_dialog_confirm));
        String cancelMessage =  getArguments().getString(BUNDLE_EXTRA_CANCEL, getString(R.string.default_dialog_cancel));

        return new AlertDialog.Builder(getActivity())
                .setMessage(title)
                .setPositiveButton(confirmMessage,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) { callback.run(true); }
                            }
                        }
                )
                .setNegativeButton(cancelMessage,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) { callback.run(false); }

                                dialog.dismiss();
                            }
                        }
                ).create();
    }

    /**
     * A subclass overrides run() and reads doConfirm. run(boolean) stores the choice before
     * calling run(), so the override always sees the button that was tapped.
     */
    public static abstract class ConfirmDialogCallback implements Runnable {
        protected boolean doConfirm;
        public void run(boolean doConfirm) {
            this.doConfirm = doConfirm;

            run();
        }

        @Override
        public void run() { }
    }
}
