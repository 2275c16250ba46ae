/*
 * Creates Glide bitmap requests for image ids from an Activity or Context, a support Fragment or a
 * platform Fragment. Each load overload passes Glide.with(...) to applyBitmapOptions. That method
 * resolves the id to a LARGE image URL and adds a Cookie header built from the current session. It
 * also routes cache writes and reads through the Secure encoder and decoder classes, keyed by the
 * same id.
 */
package com.syvavia.eko.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ImageVideoWrapperEncoder;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.syvavia.App.AppManager;
import com.syvavia.crypto.image.SecureBitmapDecoder;
import com.syvavia.crypto.image.SecureBitmapEncoder;
import com.syvavia.crypto.image.SecureStreamEncoder;

import java.io.InputStream;

public class GlideUtil {

    private static String nonNull(final String src) {
        // A null or empty id becomes the literal URL "null" rather than reaching ImageUtil.
        return TextUtils.isEmpty(src) ? NULL_URL : ImageUtil.getImageUrlFromId(src, ImageUtil.ImageSize.LARGE);
    }

    private static final String NULL_URL = "null";

    private static BitmapRequestBuilder applyBitmapOptions(final RequestManager rm, final String src) {

        final ImageCookieHeader header = new ImageCookieHeader();


        // The header is lazy, so buildHeader runs when Glide makes the request and sends the
        // session id current at that moment.
        GlideUrl glideUrl = new GlideUrl(nonNull(src), new LazyHeaders.Builder().addHeader(header.getKey(), header).build());

        ResourceDecoder<InputStream, Bitmap> resourceDecoder = new SecureBitmapDecoder(src);
        // With DiskCacheStrategy.ALL, both the fetched source and the decoded bitmap are cached.
        // Source data is written by SecureStreamEncoder, and NullEncoder fills the unused
        // file-descriptor half. Bitmaps are written by SecureBitmapEncoder. Cached files are read
        // back through FileToStreamDecoder into the same SecureBitmapDecoder that decodes network
        // data.
        return rm.load(glideUrl)
                 .asBitmap()
                 .diskCacheStrategy(DiskCacheStrategy.ALL)
                 .sourceEncoder(new ImageVideoWrapperEncoder(new SecureStreamEncoder(src), NullEncoder.get()))
                 .encoder(new SecureBitmapEncoder(src))
                 .cacheDecoder(new FileToStreamDecoder<Bitmap>(resourceDecoder))
                 .imageDecoder(resourceDecoder);
    }


    public static BitmapRequestBuilder load(final Context context, final String url) {
        // Glide.with ties the request to the lifecycle of the given context, or of the fragment in
        // the two overloads below.
        return applyBitmapOptions(Glide.with(context), url);
    }

    public static BitmapRequestBuilder load(final Fragment fragment, final String url) {
        return applyBitmapOptions(Glide.with(fragment), url);
    }

    public static BitmapRequestBuilder load(final android.app.Fragment fragment, final String url) {
        return applyBitmapOptions(Glide.with(fragment), url);
    }

    private static class ImageCookieHeader implements LazyHeaderFactory {
        public String getKey() {
            return "Cookie";
        }

        @Override
        public String buildHeader() {
            // Produces a value such as "sessionId=" followed by AppManager's session id.
            return "sessionId=" + AppManager.getInstance().getSessionId();
        }
    }


}
