/*
 * Holds an activity, a fragment, or both, so callers can start activities for results and reach a
 * package manager through one type, whichever host they have.
 */
package com.syvavia.eko.Utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.syvavia.App.Eko;

/**
 * Wrapper for either an activity or fragment.
 */
public class ActivityFragmentWrapper {
    private final Activity mActivity;
    private final Fragment mFragment;
    private final Eko mApp = Eko.get();

    private ActivityFragmentWrapper(@Nullable Activity activity, @Nullable Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    /**
     * The activity comes from fragment.getActivity(), so it is null when the fragment has no
     * activity when it is wrapped.
     */
    public ActivityFragmentWrapper(Fragment fragment) {
        this(fragment.getActivity(), fragment);
    }

    public ActivityFragmentWrapper(Activity activity) {
        this(activity, null);
    }

    public Activity getActivity() {
        return mActivity;
    }

    @Nullable
    public Fragment getFragment() {
        return mFragment;
    }

    public PackageManager getPackageManager() {
        // Falls back to the object from Eko.get() when no activity is held, as for a fragment
        // wrapped while it had no activity.
        return (mActivity != null ? mActivity : mApp).getPackageManager();
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // The fragment is tried first so the result reaches the fragment's onActivityResult rather
        // than only its activity's.
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else if (mActivity != null) {
            mActivity.startActivityForResult(intent, requestCode);
        } else {
            throw new IllegalArgumentException("Cannot call startActivityForResult(): activity: " + mActivity + " fragment: " + mFragment);
        }
    }
}
