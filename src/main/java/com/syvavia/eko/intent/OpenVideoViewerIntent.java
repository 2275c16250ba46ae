/*
 * Targets VideoViewActivity by default, or an action, or an activity chosen by a subclass. It
 * carries one video key under the plain "video_key" extra, without the EXTRA prefix.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

import com.syvavia.eko.Activities.VideoViewActivity;

public class OpenVideoViewerIntent extends EkoIntent {
    private static final String VIDEO_KEY = "video_key";

    public OpenVideoViewerIntent(Context packageContext) {
        super(packageContext, VideoViewActivity.class);
    }

    public OpenVideoViewerIntent(String action) {
        super(action);
    }

    protected OpenVideoViewerIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    public OpenVideoViewerIntent setVideoKey(String videoKey) {
        putExtra(VIDEO_KEY, videoKey);
        return this;
    }

    /**
     * Returns null when setVideoKey was never called.
     */
    public static String getVideoKey(Intent intent) {
        return intent.getStringExtra(VIDEO_KEY);
    }
}
