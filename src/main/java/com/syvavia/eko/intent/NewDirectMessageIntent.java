/*
 * Intent that starts NewDirectMessageActivity from the given context, with no extras set here.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.NewGroup.NewDirectMessageActivity;

public class NewDirectMessageIntent extends EkoIntent {

    public NewDirectMessageIntent(Context packageContext) {
        super(packageContext, NewDirectMessageActivity.class);
    }
}
