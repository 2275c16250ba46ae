/*
 * Opens ThreadActivity. withId adds the thread id and disableReply sets a boolean flag to true;
 * both use literal keys and both can be chained.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.Thread.ThreadActivity;

public class OpenThreadIntent extends EkoIntent {

    public OpenThreadIntent(Context packageContext) {
        super(packageContext, ThreadActivity.class);
    }

    public OpenThreadIntent withId(String threadId) {
        putExtra("com.syvavia.eko.THREAD_ID", threadId);
        return this;
    }

    public OpenThreadIntent disableReply() {
        putExtra("com.syvavia.eko.NO_THREAD_COMPOSE_BAR", true);
        return this;
    }
}
