/*
 * Base for dialog fragments built as AlertDialogs. onCreateDialog is final and sets the order of
 * steps: subclasses fill the builder in onBuildDialog, the dialog is created, and then
 * onPrepareDialog can adjust the finished Dialog. The builder and the inflater both use the
 * hosting activity as their context.
 */
package com.syvavia.App;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

public abstract class EkoDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        onBuildDialog(savedInstanceState, builder, LayoutInflater.from(context));

        Dialog dialog = builder.create();
        onPrepareDialog(dialog);

        return dialog;
    }

    protected abstract void onBuildDialog(@Nullable Bundle savedInstanceState, AlertDialog.Builder
            builder, LayoutInflater inflater);

    /**
     * Optional hook that runs after create() and does nothing by default.
     */
    protected void onPrepareDialog(Dialog dialog) {
    }
}
