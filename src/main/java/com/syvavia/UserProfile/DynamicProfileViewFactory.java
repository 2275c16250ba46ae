package com.syvavia.UserProfile;

import android.content.Context;
import android.view.LayoutInflater;

import com.syvavia.eko.R;
import com.syvavia.eko.Views.ProfileDataView;

/**
 * Makes one ProfileDataView row for a profile field the network defines. The row shows nothing
 * until the caller adds it and calls draw().
 */
public class DynamicProfileViewFactory {

    private static DynamicProfileViewFactory instance;

    public static DynamicProfileViewFactory getInstance() {
        if (instance == null) {
            instance = new DynamicProfileViewFactory();
        }
        return instance;
    }

    public ProfileDataView createViewWithFieldAndData(Context context, String key, String type, boolean editable, boolean selectable, String value) {
        ProfileDataView view = (ProfileDataView) LayoutInflater.from(context).inflate(R.layout.view_profile_data, null);
        view.setData(key, value, type, editable, selectable);
        return view;
    }
}
