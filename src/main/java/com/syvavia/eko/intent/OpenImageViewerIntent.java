/*
 * Points ImageViewerIntent's list of image URLs and start position at ImageViewer2Activity.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.eko.Activities.ImageViewer2Activity;

public class OpenImageViewerIntent extends ImageViewerIntent {

    public OpenImageViewerIntent(Context packageContext) {
        super(packageContext, ImageViewer2Activity.class);
    }
}
