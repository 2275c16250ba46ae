/*
 * Shows a single-choice dialog of team notification options, with the index given to
 * setNotifSelected preselected, and reports a tapped index to the delegate before closing.
 */
package com.syvavia.Group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.syvavia.eko.R;

public class GroupNotificationDialogFragment extends DialogFragment {

    public final static String FRAG_TAG = "com.syvavia.eko.TEAM_NOTIF_DIALOG_FRAG";

    private NotifSettingSelected delegate;

    private int selectedOpt;

    public void setDelegate(NotifSettingSelected delegate) {
        this.delegate = delegate;
    }

    /**
     * Must be called before the dialog is created, since onCreateDialog reads it as the checked
     * item index.
     */
    public void setNotifSelected(int opt) {
        selectedOpt = opt;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.notifications).setSingleChoiceItems(R.array.TeamNotification, selectedOpt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedOpt) {
                if(delegate != null){
                    delegate.setNotifOpt(selectedOpt);
                }
                dismiss();
            }
        });

        return builder.create();
    }

    public interface NotifSettingSelected{
        void setNotifOpt(int opt);
    }
}
