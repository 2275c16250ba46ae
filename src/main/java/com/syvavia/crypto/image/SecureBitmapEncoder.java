package com.syvavia.crypto.image;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;

import java.io.OutputStream;

/**
 * Writes the decoded bitmap of the given id to Glide's disk cache, compressed as Glide does. Like
 * KMS.encrypt, which returns its input, the bytes are stored as they are.
 */
public class SecureBitmapEncoder implements ResourceEncoder<Bitmap> {

    private final BitmapEncoder encoder = new BitmapEncoder();

    public SecureBitmapEncoder(String id) {
    }

    @Override
    public boolean encode(Resource<Bitmap> data, OutputStream os) {
        return encoder.encode(data, os);
    }

    @Override
    public String getId() {
        return "SecureBitmapEncoder.com.syvavia.crypto.image";
    }
}
