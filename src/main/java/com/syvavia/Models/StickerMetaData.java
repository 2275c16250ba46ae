package com.syvavia.Models;

/**
 * Size and width/height ratio of one sticker, read from the connect data's sticker table by
 * StickerManager.
 */
public class StickerMetaData {
    public double size;
    public double ratio;

    public StickerMetaData(double size, double ratio) {
        this.size = size;
        this.ratio = ratio;
    }
}
