/*
 * Intent that starts PinLockSettingActivity from the given context, with no extras set here.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.crypto.PinLockSettingActivity;

public class PinLockSettingIntent extends EkoIntent {

    public PinLockSettingIntent(Context packageContext) {
        super(packageContext, PinLockSettingActivity.class);
    }
}
