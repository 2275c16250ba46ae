package com.syvavia.eko.Utils;

import android.content.Context;

/**
 * Sizes that follow the screen width.
 */
public class WindowSize {

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Cover photos are 2.5:1, the shape NewWorkspaceStep1Activity previews them in.
     */
    public static int getCoverPhotoHeight(Context context) {
        return (int) Math.round(getWindowWidth(context) / 2.5);
    }

    /**
     * A commendation's sticker area in a thread is half the screen width high.
     */
    public static int getCommendationInThreadHeight(Context context) {
        return getWindowWidth(context) / 2;
    }
}
