/*
 * Shows a long-press action menu for a message and forwards the chosen action to the host
 * activity, which must implement MessageActionListener. The menu's entries come from one of three
 * string arrays chosen by message type and ownership, and the tapped index is mapped back to copy,
 * edit or delete.
 */
package com.syvavia.Thread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.syvavia.Models.Message;
import com.syvavia.eko.R;

public class MessageActionDialogFragment extends DialogFragment {
    public static final String FRAG_TAG = "com.syvavia.eko.TEXT_ACTION_DIALOG";

    public interface MessageActionListener {
        void copy();
        void edit();
        void delete();
        void removePrepared(String mid);
    }

    /**
     * Positions within the menu string arrays; they must match the order of the entries in those
     * arrays.
     */
    private static final int TEXT_COPY_ACTION = 0;
    private static final int TEXT_EDIT_ACTION = 1;
    private static final int TEXT_DELETE_ACTION = 2;
    private static final int IMAGE_STICKER_ACK_DELETE_ACTION = 0;
    private static final int TEXT_REMOVE_NOT_SENT = 1;

    private MessageActionListener delegate;
    private boolean isSelf;
    private int type;
    private int syncState;
    private String messageId;

    /**
     * Shows the dialog only if none with FRAG_TAG is already showing, the type is not a
     * commendation, the message is own or text, and syncState is 0. Otherwise nothing happens.
     */
    public static void newInstance(FragmentManager fragmentManager, boolean isSelf, int type, int syncState, String mid) {
        if (fragmentManager.findFragmentByTag(FRAG_TAG) == null) {
            if (type != Message.MESSAGE_TYPE_COMMENDATION && (isSelf || type == Message.MESSAGE_TYPE_TEXT) && syncState == 0) {
                MessageActionDialogFragment frag = new MessageActionDialogFragment();
                frag.type = type;
                frag.isSelf = isSelf;
                frag.syncState = syncState;
                frag.messageId = mid;
                frag.show(fragmentManager, FRAG_TAG);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time with a message
            // naming the activity.
            delegate = (MessageActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessageActionListener");
        }
    }

    /**
     * Maps the message type to the dialog title; any type not listed falls through to the sticker
     * label.
     */
    private String getTypeAsText(int type) {
        return (type == Message.MESSAGE_TYPE_TEXT) ? getString(R.string.message) :
                (type == Message.MESSAGE_TYPE_IMAGE) ? getString(R.string.image) :
                (type == Message.MESSAGE_TYPE_ACK) ? getString(R.string.ack) :
                (type == Message.MESSAGE_TYPE_VIDEO) ? getString(R.string.video) :
                getString(R.string.sticker);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final boolean notTextMessage = type != Message.MESSAGE_TYPE_TEXT;
        // Image, ack, video or sticker messages use ImageMessageMineLongClick, own text uses
        // TextMessageMineLongClick and another user's text uses TextMessageSomeoneLongClick;
        // because of newInstance's filter, non-text messages only get here when they are the
        // user's own.
        builder.setTitle(getTypeAsText(type)).setItems(notTextMessage ? R.array.ImageMessageMineLongClick : isSelf ? R.array.TextMessageMineLongClick : R.array.TextMessageSomeoneLongClick, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (notTextMessage) {
                    // For non-text messages only the first entry acts, and it deletes.
                    if (which == IMAGE_STICKER_ACK_DELETE_ACTION) {
                        delegate.delete();
                    }
                } else if (isSelf) {
                    switch (which) {
                        case TEXT_COPY_ACTION:
                            delegate.copy();
                            break;
                        case TEXT_EDIT_ACTION:
                            delegate.edit();
                            break;
                        case TEXT_DELETE_ACTION:
                            delegate.delete();
                            break;
                    }
                } else if (which == TEXT_COPY_ACTION) {
                    delegate.copy();
                }
            }
        });
        return builder.create();
    }
}
