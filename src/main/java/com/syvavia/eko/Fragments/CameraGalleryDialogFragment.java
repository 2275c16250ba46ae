/*
 * Shows a list dialog built from the CameraGallery array and, when an entry is tapped, calls
 * ImageService.pickImageWithRequestCode with false for entry 0 and true for entry 1. The pick goes
 * through the target fragment if there is one, otherwise through the host activity. The
 * newInstance factories set the callback, an optional target fragment and an optional request
 * code. The request code survives recreation through onSaveInstanceState and onCreate. The
 * callback runs in onDismiss, so it fires whenever the dialog closes, whether an entry was chosen
 * or not.
 */
package com.syvavia.eko.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.syvavia.eko.R;
import com.syvavia.eko.Utils.ImageRequestCode;
import com.syvavia.eko.Utils.ImageService;

public class CameraGalleryDialogFragment extends DialogFragment {
    public static final String FRAG_TAG = "com.syvavia.eko.CAMERA_GALLERY_DIALOG";
    private static final String BUNDLE_EXTRA_MAX_IMAGE_COUNT = "com.syvavia.eko.max_image_count";
    /**
     * Key under which requestCode is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_EXTRA_REQUEST_CODE = "com.syvavia.eko.request_code";
    private boolean forwardToCropActivity;
    /**
     * Runs from onDismiss. It is not written to the saved state, so an instance rebuilt by the
     * system has null here and onDismiss skips it.
     */
    private Runnable callback;
    /**
     * Set by newInstance. A fragment rebuilt by the system through the empty constructor gets the
     * target back from its fragment manager and the code from its saved state, in onCreate.
     */
    private Fragment fragmentTarget = null;
    /**
     * Stays 0 when a factory without a code is used. The click handler passes it on unchanged
     * unless it equals one of the generic For* codes.
     */
    private int requestCode = 0;

    public CameraGalleryDialogFragment() { /* exists for DialogFragment to instantiate this fragment */ }

    public static CameraGalleryDialogFragment newInstance(Runnable callback) {
        CameraGalleryDialogFragment frag = new CameraGalleryDialogFragment();
        frag.setCallback(callback);
        return frag;
    }

    public static CameraGalleryDialogFragment newInstance(Runnable callback, int requestCode) {
        CameraGalleryDialogFragment frag = new CameraGalleryDialogFragment();
        frag.setCallback(callback);
        frag.requestCode = requestCode;
        return frag;
    }

    public static CameraGalleryDialogFragment newInstance(Runnable callback, Fragment fragment) {
        CameraGalleryDialogFragment frag = new CameraGalleryDialogFragment();
        frag.setCallback(callback);
        frag.fragmentTarget = fragment;
        // The framework keeps this target reference across recreation, which is how onCreate gets
        // fragmentTarget back. The 0 given here is separate from the pick code kept in
        // requestCode.
        frag.setTargetFragment(fragment, 0);
        return frag;
    }

    public static CameraGalleryDialogFragment newInstance(Runnable callback, Fragment fragment, int requestCode) {
        CameraGalleryDialogFragment frag = new CameraGalleryDialogFragment();
        frag.setCallback(callback);
        frag.fragmentTarget = fragment;
        frag.setTargetFragment(fragment, 0);
        frag.requestCode = requestCode;
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh instance whose fields were already set by newInstance, so
        // they must not be overwritten.
        if (savedInstanceState != null) {
            fragmentTarget = getTargetFragment();
            requestCode = savedInstanceState.getInt(BUNDLE_EXTRA_REQUEST_CODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the code is saved; the target is restored through getTargetFragment instead.
        outState.putInt(BUNDLE_EXTRA_REQUEST_CODE, requestCode);
    }

    private void setCallback(Runnable callback) { this.callback = callback; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Tapping an item in an AlertDialog list dismisses the dialog after onClick returns, so
        // onDismiss follows every pick.
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.CameraGallery, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Entry 0 passes false to pickImageWithRequestCode and entry 1 passes
                        // true. Codes other than the three generic For* codes are passed
                        // through unchanged.
                        if (which == 0) {
                            // Narrow the generic request code to the one for the first option
                            if (requestCode == ImageRequestCode.ForAvatar) {
                                // This overwrites the field, so a second pick on the same instance
                                // sees a camera code and passes it on unchanged.
                                requestCode = ImageRequestCode.CameraForAvatar;

                            } else if (requestCode == ImageRequestCode.ForCoverPhoto) {
                                requestCode = ImageRequestCode.CameraForCoverPhoto;
                            } else  if (requestCode == ImageRequestCode.ForWorkspacePhoto) {
                                requestCode = ImageRequestCode.CameraForWorkspacePhoto;

                            }

                            // With no target fragment the pick is started from the host activity
                            // rather than from a fragment.
                            if (fragmentTarget == null) {
                                ImageService.pickImageWithRequestCode(getActivity(), false, requestCode);
                            } else {
                                ImageService.pickImageWithRequestCode(fragmentTarget, false, requestCode);
                            }


                        } else if (which == 1) {
                            // Narrow the generic request code to the one for the second option
                            if (requestCode == ImageRequestCode.ForAvatar) {
                                requestCode = ImageRequestCode.GalleryForAvatar;

                            } else if (requestCode == ImageRequestCode.ForCoverPhoto) {
                                requestCode = ImageRequestCode.GalleryForCoverPhoto;
                            } else if (requestCode == ImageRequestCode.ForWorkspacePhoto) {
                                requestCode = ImageRequestCode.GalleryForWorkspacePhoto;

                            }


                            if (fragmentTarget == null) {
                                ImageService.pickImageWithRequestCode(getActivity(), true,requestCode );
                            } else {
                                ImageService.pickImageWithRequestCode(fragmentTarget, true, requestCode);
                            }

                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Also runs on back press or a touch outside, not only after a pick.
        if (callback != null) { callback.run(); }
    }
}
