/*
 * Builds an intent that carries a list of image URLs and a start index for an image viewer
 * activity chosen by a subclass. Static getters read both values back on the receiving side.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ImageViewerIntent extends EkoIntent {
    private static final String EXTRA_IMAGE_URLS = EXTRA + "image.urls";
    private static final String EXTRA_START_POSITION = EXTRA + "start.position";

    /**
     * Accumulates every URL added through this builder. Each add writes the whole list into the
     * extra again, so add(a) followed by add(b) leaves [a, b].
     */
    private ArrayList<String> mImageUrls = new ArrayList<>();

    protected ImageViewerIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    public ImageViewerIntent add(String imageUrl) {
        mImageUrls.add(imageUrl);
        putStringArrayListExtra(EXTRA_IMAGE_URLS, mImageUrls);
        return this;
    }

    public ImageViewerIntent add(Collection<String> imageUrls) {
        mImageUrls.addAll(imageUrls);
        putStringArrayListExtra(EXTRA_IMAGE_URLS, mImageUrls);
        return this;
    }

    public ImageViewerIntent startAt(int startPosition) {
        putExtra(EXTRA_START_POSITION, startPosition);
        return this;
    }

    /**
     * Returns a new empty list when the extra is absent, so callers need no null check.
     */
    public static List<String> getImageUrls(Intent intent) {
        ArrayList<String> urls = intent.getStringArrayListExtra(EXTRA_IMAGE_URLS);
        return urls == null ? new ArrayList<String>() : urls;
    }

    /**
     * Defaults to 0, the first image, when startAt was never called.
     */
    public static int getStartPosition(Intent intent) {
        return intent.getIntExtra(EXTRA_START_POSITION, 0);
    }
}
