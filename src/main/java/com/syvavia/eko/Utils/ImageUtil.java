package com.syvavia.eko.Utils;

import android.net.Uri;
import android.text.TextUtils;

import com.syvavia.App.CustomNetworkValues;

/**
 * Image ids (as ImageService's upload returns them) become URLs on the HTTP host:
 * <host>/file/image/<id>?size=<size>. An image URL or its path may be passed instead of an id:
 * its last path segment is the id.
 */
public class ImageUtil {

    public enum ImageSize {
        MEDIUM, LARGE
    }

    public static String getImageUrlFromId(String imageId) {
        return getImageUrlFromId(imageId, ImageSize.LARGE);
    }

    /**
     * A null or empty id gives an empty string, which image views show as no image.
     */
    public static String getImageUrlFromId(String imageId, ImageSize size) {
        if (TextUtils.isEmpty(imageId)) {
            return "";
        }
        String id = Uri.parse(imageId).getLastPathSegment();
        return CustomNetworkValues.HTTPServerHost() + "/file/image/" + id + "?size=" + size.name().toLowerCase();
    }
}
