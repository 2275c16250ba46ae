/*
 * Intent for ReadMoreActivity; addMessageId returns the intent itself, so it can be chained after
 * construction.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.eko.Activities.ReadMoreActivity;

public class ReadMoreIntent extends EkoIntent {

    public ReadMoreIntent(Context packageContext) {
        super(packageContext, ReadMoreActivity.class);
    }

    /**
     * The message whose whole text is shown.
     */
    public ReadMoreIntent addMessageId(String messageId) {
        // A literal key, which the receiver must read under this exact string.
        putExtra("com.syvavia.eko.MESSAGE_ID", messageId);
        return this;
    }
}
