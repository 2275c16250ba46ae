/*
 * Dialog for editing a message's text, shown through newInstance with the current text in its
 * arguments. The compose field is pre-filled with the cursor at the end and the keyboard opened.
 * Confirm hands the text to the host's MessageEditDelegate, hides the keyboard and dismisses;
 * cancel only hides the keyboard and dismisses. The host activity must implement the delegate,
 * which is checked in onAttach.
 */
package com.syvavia.Thread;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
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

public class MessageEditDialogFragment extends DialogFragment {
    private static final String FRAG_TAG = "com.syvavia.eko.MESSAGE_EDIT_DIALOG";
    private static final String INTENT_EXTRA_STRING_ENTRY = "com.syvavia.eko.STRING_ENTRY";

    public interface MessageEditDelegate {
        void messageEdit(String entry);
    }

    private EditText composeBar;
    private MessageEditDelegate delegate;

    public static void newInstance(FragmentManager fragmentManager, String entry) {
        // A second call while one edit dialog is already showing does nothing.
        if (fragmentManager.findFragmentByTag(FRAG_TAG) == null) {
            MessageEditDialogFragment frag = new MessageEditDialogFragment();
            Bundle args = new Bundle();
            // The text travels in the arguments bundle and is read back when the view is created.
            args.putString(INTENT_EXTRA_STRING_ENTRY, entry);
            frag.setArguments(args);
            frag.show(fragmentManager, FRAG_TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without MessageEditDelegate fails at attach time with a message naming the
            // activity.
            delegate = (MessageEditDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessageEditDelegate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title removal must be requested before the content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_message_edit, container, false);
        composeBar = (EditText) v.findViewById(R.id.composeBar);
        composeBar.setText(getArguments().getString(INTENT_EXTRA_STRING_ENTRY));
        composeBar.setSelection(composeBar.length());

        Button confirm = (Button) v.findViewById(R.id.confirmButton);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is passed as typed, including empty or blank text, because no check is
                // made here.
                delegate.messageEdit(composeBar.getText().toString());
                Utilities.hideKeyboard(composeBar);
                dismiss();
            }
        });

        Button cancel = (Button) v.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.hideKeyboard(composeBar);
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
}
