/*
 * Lazily builds and caches SRC_ATOP colour filters, so one filter instance is reused per colour.
 * White and black come from colour resources, and three come from the network colours in
 * CustomNetworkValues. resetColorFilters clears only those three network-derived filters, so the
 * next call rebuilds them from the current values, while white and black stay cached.
 */
package com.syvavia.eko.Utils;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.eko.R;

public class ColorFilters {
    private static PorterDuffColorFilter white, black, primaryColor, accentColor;
    private static PorterDuffColorFilter primaryColorDarker;

    public static ColorFilter White() {
        if (white == null)
            white = new PorterDuffColorFilter(Eko.applicationContext.getResources().getColor(R.color.White), PorterDuff.Mode.SRC_ATOP);

        return white;
    }

    public static ColorFilter Black() {
        if (black == null)
            black = new PorterDuffColorFilter(Eko.applicationContext.getResources().getColor(R.color.Black), PorterDuff.Mode.SRC_ATOP);

        return black;
    }

    public static ColorFilter PrimaryColor() {
        if (primaryColor == null)
            primaryColor = new PorterDuffColorFilter(CustomNetworkValues.PrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        return primaryColor;
    }

    public static ColorFilter PrimaryColorDarker() {
        if (primaryColorDarker == null) {
            // Converts the primary colour to HSV and scales its value by 0.75, keeping hue and
            // saturation; for example, a value of 0.8 becomes 0.6.
            float[] hsv = new float[3];
            Color.colorToHSV(CustomNetworkValues.PrimaryColor(), hsv);
            hsv[2] *= 0.75f; // value component
            primaryColorDarker = new PorterDuffColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);

        }
        return primaryColorDarker;
    }

    public static ColorFilter AccentColor() {
        if (accentColor == null)
            accentColor = new PorterDuffColorFilter(CustomNetworkValues.AccentColor(), PorterDuff.Mode.SRC_ATOP);

        return accentColor;
    }

    public static void resetColorFilters() {
        accentColor = null;
        primaryColor = null;
        primaryColorDarker = null;
    }
}
