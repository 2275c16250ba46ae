/*
 * Opens UserProfileActivity with the user id, which the constructor requires, stored under a
 * literal key outside the EXTRA prefix.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.UserProfile.UserProfileActivity;

public class ShowUserProfileIntent extends EkoIntent {

    public ShowUserProfileIntent(Context packageContext, String userId) {
        super(packageContext, UserProfileActivity.class);
        putExtra("com.syvavia.eko.USER_ID", userId);
    }
}
