/*
 * Base fragment that owns one Realm for its whole lifetime and can inflate a layout with
 * ButterKnife bindings. The Realm opens when the fragment object is constructed and closes in
 * onDestroy. Views bound in onCreateView are unbound in onDestroyView. A subclass gets a view by
 * returning a positive layout id from getFragmentLayoutRes.
 */
package com.syvavia.App;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import io.realm.Realm;

public abstract class EkoFragment extends Fragment {
    /**
     * Opened at construction with a KMS-derived key, so KMS must be initialized before any
     * subclass is instantiated. Closed in onDestroy.
     */
    private final Realm mRealm = RealmLogger.getRealmInstance();

    /**
     * The default of 0 makes onCreateView return null, so the fragment has no view.
     */
    @LayoutRes protected int getFragmentLayoutRes() {
        return 0;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        int layoutRes = getFragmentLayoutRes();
        if (layoutRes > 0) {
            view = inflater.inflate(layoutRes, container, false);
            ButterKnife.bind(this, view);
        }
        return view;
    }

    /**
     * Returns the fragment's own Realm, which stays open until onDestroy closes it.
     */
    public Realm getRealm() {
        return mRealm;
    }
      @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinds the views bound in onCreateView, since the fragment can outlive its view.
        ButterKnife.unbind(this);
    }  

    @Override
    public void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(mRealm);
    }
}
