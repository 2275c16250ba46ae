/*
 * Shows the sticker keyboard in a title-less dialog and hands the chosen sticker path to a
 * delegate. The caller must put the keyboard width in the arguments under
 * BUNDLE_EXTRA_STICKER_KB_WIDTH and set a delegate before showing it. onCreateView builds the
 * keyboard with this fragment as its listener, onActivityCreated sizes the window, and a sticker
 * tap reaches didSelectSticker, which forwards the path and closes the dialog.
 */
package com.syvavia.Sticker;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class StickerKeyboardDialogFragment extends DialogFragment implements StickerViewAdapter.StickerKeyboardListener {

    public static final String FRAG_TAG                   = "com.syvavia.eko.STICKER_KB_DIALOG_FRAG";
    public static final String BUNDLE_EXTRA_STICKER_KB_WIDTH = "com.syvavia.eko.sticker_kb_width";

    private StickerSelected delegate;

    public void setDelegate(StickerSelected del) {
        this.delegate = del;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed before the content view is returned, so the window holds
        // only the keyboard.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Arguments must be set before the dialog is shown; a missing width key reads as 0, which
        // gives zero-sized sticker cells.
        int width = getArguments().getInt(BUNDLE_EXTRA_STICKER_KB_WIDTH);
        return new StickerKeyboardView(getActivity(), width, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The window spans the full width, and its height is the saved keyboard height or the
        // default.
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                StickerKeyboardView.measureStickerPopupHeight(getActivity())
        );
    }

    @Override
    public void didSelectSticker(String path) {
        // With no delegate, a tap does nothing and the dialog stays open.
        if(delegate != null) {
            delegate.changeMoodSticker(path);
            dismiss();
        }
    }

    public interface StickerSelected {
        void changeMoodSticker(String stickerPath);
    }
}
