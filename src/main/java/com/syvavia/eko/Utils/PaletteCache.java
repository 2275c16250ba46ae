package com.syvavia.eko.Utils;

import android.support.v7.graphics.Palette;

import com.syvavia.App.CustomNetworkValues;

import java.util.HashMap;

/**
 * Remembers the colour taken from each team's cover photo, keyed by team id, for the life of the
 * process.
 */
public class PaletteCache {

    private static PaletteCache instance;

    private final HashMap<String, Integer> colors = new HashMap<>();

    public static synchronized PaletteCache getInstance() {
        if (instance == null) {
            instance = new PaletteCache();
        }
        return instance;
    }

    /**
     * Returns -1 when no colour is stored for the team.
     */
    public synchronized int getRgbForTeamId(String teamId) {
        Integer color = colors.get(teamId);
        return color != null ? color : -1;
    }

    /**
     * Stores the palette's dark vibrant colour (the network's primary colour when the palette has
     * none) and returns it.
     */
    public synchronized int storePaletteColorForTeamId(String teamId, Palette palette) {
        int color = palette.getDarkVibrantColor(CustomNetworkValues.PrimaryColor());
        colors.put(teamId, color);
        return color;
    }
}
