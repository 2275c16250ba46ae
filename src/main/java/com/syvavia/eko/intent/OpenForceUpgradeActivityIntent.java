/*
 * Builds the intent that opens ForceUpgradeActivity and reads it back there. The sender chains
 * setLink and setMessage, and the activity calls the static getters on the intent it received,
 * which use the same extra keys.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

import com.syvavia.upgrade.ForceUpgradeActivity;

/**
 * Opens ForceUpgradeActivity with the upgrade link and message.
 */
public class OpenForceUpgradeActivityIntent extends EkoIntent {
    /**
     * Keys built on EkoIntent's EXTRA prefix; setters and getters must share these constants.
     */
    private static final String EXTRA_LINK = EXTRA + "upgrade.link";
    private static final String EXTRA_MESSAGE = EXTRA + "upgrade.message";

    public OpenForceUpgradeActivityIntent(Context packageContext) {
        super(packageContext, ForceUpgradeActivity.class);
    }

    public OpenForceUpgradeActivityIntent setLink(String link) {
        putExtra(EXTRA_LINK, link);
        return this;
    }

    public OpenForceUpgradeActivityIntent setMessage(String message) {
        putExtra(EXTRA_MESSAGE, message);
        return this;
    }

    /**
     * Null when setLink was never called.
     */
    public static String getLink(Intent intent) {
        return intent.getStringExtra(EXTRA_LINK);
    }

    public static String getMessage(Intent intent) {
        return intent.getStringExtra(EXTRA_MESSAGE);
    }
}
