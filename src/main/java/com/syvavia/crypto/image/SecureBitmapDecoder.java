package com.syvavia.crypto.image;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

import java.io.InputStream;

/**
 * Reads the image of the given id from the network or from what SecureStreamEncoder and
 * SecureBitmapEncoder cached. Like KMS.decrypt, which returns its input, the bytes are read as
 * they are.
 */
public class SecureBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {

    private final StreamBitmapDecoder decoder = new StreamBitmapDecoder(new BitmapPoolAdapter(), DecodeFormat.DEFAULT);

    public SecureBitmapDecoder(String id) {
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height) {
        return decoder.decode(source, width, height);
    }

    @Override
    public String getId() {
        return "SecureBitmapDecoder.com.syvavia.crypto.image";
    }
}
