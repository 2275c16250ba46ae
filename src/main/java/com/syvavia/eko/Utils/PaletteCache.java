package com.syvavia.eko.Utils;

import android.support.v7.graphics.Palette;

import com.syvavia.App.CustomNetworkValues;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The color picked from each team's cover photo, by team id, for the life of the process. Read and
 * written from image-loading threads.
 */
public class PaletteCache {
    private static PaletteCache _instance;
    private final ConcurrentHashMap<String, Integer> colors = new ConcurrentHashMap<>();

    public static synchronized PaletteCache getInstance() {
        if (_instance == null) {
            _instance = new PaletteCache();
        }
        return _instance;
    }

    /**
     * -1 when no color is stored for the team.
     */
    public int getRgbForTeamId(String teamId) {
        Integer color = colors.get(teamId);
        return color == null ? -1 : color;
    }

    /**
     * Stores the palette's vibrant color (the network's primary color when it has none) and
     * returns it.
     */
    public int storePaletteColorForTeamId(String teamId, Palette palette) {
        int color = palette.getVibrantColor(CustomNetworkValues.PrimaryColor());
        colors.put(teamId, color);
        return color;
    }
}
