/*
 * Intent that starts PinLockVerifyActivity from the given context; it carries no extras.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.crypto.PinLockVerifyActivity;

public class PinLockVerifyIntent extends EkoIntent {

    public PinLockVerifyIntent(Context packageContext) {
        super(packageContext, PinLockVerifyActivity.class);
    }
}
