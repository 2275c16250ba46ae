package com.syvavia.eko.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this installation of the app (the stream's deviceId cookie): made once at random and
 * kept in the preferences.
 */
public class UniqueIdGenerator {
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID;

    public static synchronized String getID(Context context) {
        if (uniqueID == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = prefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_UNIQUE_ID, uniqueID).apply();
            }
        }
        return uniqueID;
    }
}
