/*
 * Shows a small list dialog that offers to retry one message. newInstance stores the message id in
 * the fragment arguments and shows the dialog under a fixed tag. It does nothing when a fragment
 * with that tag is already attached, so repeated taps open only one dialog. onAttach binds the
 * host activity as the callback, and choosing the first list item passes the stored id back to it.
 */
package com.syvavia.Thread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.syvavia.eko.R;

public class MessageRetryDialogFragment extends DialogFragment {
    private MessageRetryDelegate delegate;
    /**
     * Index in the R.array.MessageRetry list that triggers a retry. Picking any other item only
     * closes the dialog.
     */
    private static final int RETRY_ACTION = 0;
    private static final String INTENT_EXTRA_MESSAGE_ID = "com.syvavia.eko.MESSAGE_ID";
    private static final String FRAG_TAG = "com.syvavia.eko.MESSAGE_RETRY_DIALOG";

    public static void newInstance(FragmentManager manager, String messageId) {
        // Check to see if we're already showing the DialogFragment
        if (manager.findFragmentByTag(FRAG_TAG) == null) {
            MessageRetryDialogFragment frag = new MessageRetryDialogFragment();
            Bundle args = new Bundle();
            args.putString(INTENT_EXTRA_MESSAGE_ID, messageId);
            frag.setArguments(args);
            frag.show(manager, FRAG_TAG);
        }
    }

    public interface MessageRetryDelegate {
        void messageRetry(String messageId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callback. A wrong host therefore fails when the
            // fragment attaches rather than on the first click, and the rethrown exception names
            // the activity.
            delegate = (MessageRetryDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessageRetryDelegate");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.title_message_retry, null, false);
        builder.setCustomTitle(view)
               .setItems(R.array.MessageRetry, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // The 'which' argument contains the index position
                       // of the selected item
                       if(RETRY_ACTION == which) {
                           // The id is read from the arguments at click time. The framework
                           // restores the arguments when it recreates the fragment, so the dialog
                           // still knows its message after a rotation.
                           delegate.messageRetry(getArguments().getString(INTENT_EXTRA_MESSAGE_ID));
                       }
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
