/*
 * Opens BroadcastComposeThreadActivity. withId stores the thread id under a literal key rather
 * than the EXTRA prefix, the same key OpenThreadIntent uses.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.BroadcastCompose.BroadcastComposeThreadActivity;

public class OpenBroadcastThreadIntent extends EkoIntent {

    public OpenBroadcastThreadIntent(Context packageContext) {
        super(packageContext, BroadcastComposeThreadActivity.class);
    }

    public OpenBroadcastThreadIntent withId(String threadId) {
        putExtra("com.syvavia.eko.THREAD_ID", threadId);
        return this;
    }
}
