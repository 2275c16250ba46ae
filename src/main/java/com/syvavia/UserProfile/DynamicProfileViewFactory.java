package com.syvavia.UserProfile;

import android.content.Context;
import android.view.LayoutInflater;

import com.syvavia.eko.R;
import com.syvavia.eko.Views.ProfileDataView;

/**
 * Builds the row for one of the network's custom profile fields. The caller adds it to its layout
 * and then calls draw().
 */
public class DynamicProfileViewFactory {
    private static DynamicProfileViewFactory _instance;

    public static synchronized DynamicProfileViewFactory getInstance() {
        if (_instance == null) {
            _instance = new DynamicProfileViewFactory();
        }
        return _instance;
    }

    public ProfileDataView createViewWithFieldAndData(Context context, String key, String type, boolean editable, boolean selectable, String value) {
        ProfileDataView view = (ProfileDataView) LayoutInflater.from(context).inflate(R.layout.view_profile_data, null);
        view.setData(key, value, type, editable, selectable);
        return view;
    }
}
