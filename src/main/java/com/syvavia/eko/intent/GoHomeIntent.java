package com.syvavia.eko.intent;

import android.content.Intent;

/**
 * Shows the device's home screen, leaving the app where it is. The security screens send it on
 * back, so they can't be dismissed that way.
 */
public class GoHomeIntent extends EkoIntent {

    public GoHomeIntent() {
        super(Intent.ACTION_MAIN);
        addCategory(Intent.CATEGORY_HOME);
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
