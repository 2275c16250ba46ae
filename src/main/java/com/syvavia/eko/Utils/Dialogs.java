/*
 * Shows a dialog under a tag, first dismissing any dialog fragment that already holds that tag.
 */
package com.syvavia.eko.Utils;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;

public class Dialogs {

    public static void show(FragmentManager fm, DialogFragment dialog, String tag) {
        // Pending transactions run first, so a dialog that was just shown can be found by its tag.
        fm.executePendingTransactions();

        Fragment old = fm.findFragmentByTag(tag);

        if (old instanceof DialogFragment) {
            DialogFragment oldDialog = (DialogFragment) old;
            oldDialog.dismiss();
        }

        dialog.show(fm, tag);
    }
}
