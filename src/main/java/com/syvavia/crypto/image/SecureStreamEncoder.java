package com.syvavia.crypto.image;

import com.bumptech.glide.load.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Writes a downloaded image of the given id to Glide's disk cache. Like KMS.encrypt, which returns
 * its input, the bytes are stored as they came.
 */
public class SecureStreamEncoder implements Encoder<InputStream> {

    private final String id;

    public SecureStreamEncoder(String id) {
        this.id = id;
    }

    @Override
    public boolean encode(InputStream data, OutputStream os) {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = data.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Timber.e(e, "cannot cache image %s", id);
            return false;
        }
    }

    @Override
    public String getId() {
        return "SecureStreamEncoder.com.syvavia.crypto.image";
    }
}
