/*
 * Targets VideoPreViewActivity by default, or an action, or an activity chosen by a subclass. It
 * carries a type string that the static getType reads back.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

import com.syvavia.eko.Activities.VideoPreViewActivity;

public class OpenVideoPreviewerIntent extends EkoIntent {
    private static final String TYPE = "type";

    public OpenVideoPreviewerIntent(Context packageContext) {
        super(packageContext, VideoPreViewActivity.class);
    }

    public OpenVideoPreviewerIntent(String action) {
        super(action);
    }

    protected OpenVideoPreviewerIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    /**
     * Overrides Intent.setType to store the value in the plain "type" extra instead of setting the
     * MIME type. It returns this subclass so calls can be chained.
     */
    @Override
    public OpenVideoPreviewerIntent setType(String type) {
        putExtra(TYPE, type);
        return this;
    }

    public static String getType(Intent intent) {
        return intent.getStringExtra(TYPE);
    }
}
