/*
 * Intent that starts SuspendedUserActivity from the given context, with no extras set here.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.suspension.SuspendedUserActivity;

public class OpenSuspendedUserIntent extends EkoIntent {

    public OpenSuspendedUserIntent(Context packageContext) {
        super(packageContext, SuspendedUserActivity.class);
    }
}
