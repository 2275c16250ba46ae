/*
 * Maps sticker paths of the form "pack/mood" to size and ratio metadata, a remote image URL and a
 * bundled asset URI. Metadata comes from JSON stored in shared preferences, which the lazily
 * created singleton parses once. If the JSON is missing or fails to parse, stickers stays null and
 * every metadata lookup falls back to size 1 and ratio 1.
 */
package com.syvavia.Sticker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.Models.StickerMetaData;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class StickerManager {
    private static final String TAG = "STICKER_MANAGER";

    private static final String EKO_STICKER_PATH = "asset:///Stickers/%s.png";

    private static StickerManager _instance = null;

    private JsonNode stickers;

    public StickerManager() {
        Context context = Eko.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(AppManager.EKO_SHARED_PREFERENCES, 0);
        String jsonStickerData = prefs.getString(AppManager.STICKER_DATA_SHARED_PREF_KEY, null);
        if(jsonStickerData != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                stickers = mapper.readTree(jsonStickerData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static StickerManager getInstance() {
        // The instance is created on the first call, so the stored JSON is read once, and later
        // changes to it are not seen by this instance.
        if (_instance == null) {
            _instance = new StickerManager();
        }
        return _instance;
    }

    public StickerMetaData getStickerDataForPath(String path) {
        StickerMetaData data;
        try {
            // The leading slash is stripped so that "/bunny/5" and "bunny/5" both split into pack
            // "bunny" and mood "5".
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String[] parts = path.split("/");
            String packName = parts[0];
            String mood = parts[1];
            // A path with no slash, a null tree, or a missing pack, mood or key throws, and the
            // catch turns that into metadata (1, 1); asDouble(1) also gives 1 for values that are
            // not numeric.
            double size = stickers.get(packName).get(mood).get("size").asDouble(1);
            double ratio = stickers.get(packName).get(mood).get("ratio").asDouble(1);
            data = new StickerMetaData(size, ratio);
        } catch (Exception e) {
            data = new StickerMetaData(1, 1);
        }
        return data;
    }

    public static String URLForPath(String path) {
        return CustomNetworkValues.httpHost("https://app.stickers.example") + "/static/stickers/" + path + ".png";
    }
    public static String AssetUriForPath(String path) {
        // A null or empty path yields null rather than a URI.
        if(TextUtils.isEmpty(path)) {
            return null;
        }

        if(path.startsWith("/")) {
            path = path.substring(1);
        }
        return String.format(EKO_STICKER_PATH, path);
    }
}
