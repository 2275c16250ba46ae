package com.syvavia.eko.Utils;

import com.squareup.okhttp.OkHttpClient;

import retrofit.client.Client;
import retrofit.client.UrlConnectionClient;

/**
 * The HTTP clients the app builds: OkHttp for Fresco's image pipeline, HttpURLConnection for the
 * Retrofit REST API.
 */
public class NetUtil {

    public static OkHttpClient createOkHttpClient() {
        return new OkHttpClient();
    }

    public static Client createUrlConnectionClient() {
        return new UrlConnectionClient();
    }
}
