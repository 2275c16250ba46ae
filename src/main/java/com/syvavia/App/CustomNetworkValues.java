/*
 * Supplies the per-brand settings as static values: stream and HTTP hosts, invite path, labels,
 * brand colors and feature flags. The eko.server system property, in the form "streamURI,httpURI",
 * overrides both hosts. Colors are cached in static fields, read lazily from the Eko preference
 * file with resource defaults, and written back only when they change. setValues copies colors and
 * flags from a Network, so all of these getters reflect the last network received.
 */
package com.syvavia.App;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.syvavia.Models.Network;
import com.syvavia.eko.R;

import java.net.URI;
import java.util.HashMap;

/*
    CustomNetworkValues
    Values that differ between client brands: hosts and ports to connect to, invite urls,
    status messages and brand colors.
 */
public class CustomNetworkValues {

    /**
     * Zero means not loaded yet. A real color value of 0 would be read from preferences again on
     * every call.
     */
    @ColorInt
    private static int primaryColor;
    @ColorInt
    private static int accentColor;
    private static final String SHARED_PREF_PRIMARY_COLOR_KEY = "com.syvavia.eko.primary_color";
    private static final String SHARED_PREF_ACCENT_COLOR_KEY = "com.syvavia.eko.accent_color";
    /**
     * Defaults that apply until setValues copies the network's settings.
     */
    private static boolean commendationsEnabled = false;
    private static boolean allowSignup = true;
    private static boolean showInviteButton = true;
    private static boolean showUpdateAccountButton = true;
    private static boolean useCustomGroupCoverPhoto = false;
    private static boolean showUserJobTitleInSettingPage = true;
    private static boolean showUserEmailInSettingPage = true;
    // The one setting for every host: "ws://127.0.0.1:<streamPort>,http://127.0.0.1:<httpPort>".
    // Unset, the hosts named below are used.
    private static final String SERVER_PROPERTY = "eko.server";

    public CustomNetworkValues() {
    }

    public static boolean commendationsEnabled(){
        return  commendationsEnabled;
    }

    /*
        Configuration for the secure stream server (secure == true and port 443)
     */
    public static HashMap<String, Object> streamServerConfiguration() {
        HashMap<String, Object> streamConfig = new HashMap<>();
        String host;
        // The two literals differ, so the main host is the one chosen.
        if ("csosApi15".equals("custom")) {
            host = "stream-alt.example";
        } else {
            host = "stream-main.example";
        }
        streamConfig.put("host", host);
        streamConfig.put("port", 443);
        streamConfig.put("secure", true);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            URI stream = URI.create(server.split(",")[0]);
            streamConfig.put("host", stream.getHost());
            streamConfig.put("port", stream.getPort());
            streamConfig.put("secure", "wss".equals(stream.getScheme()));
        }
        return streamConfig;
    }

    /**
     * Uses the main HTTPS host unless eko.server is set.
     */
    public static String HTTPServerHost() {
        return httpHost("csosApi15".equals("custom") ? "https://http-alt.example" : "https://http-main.example");
    }

    /**
     * The HTTP base of the eko.server setting when it is set, else the given host.
     */
    public static String httpHost(String host) {
        // When set, the value must contain the comma, because the part after it is returned as the
        // HTTP base.
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? host : server.split(",")[1];
    }

    /**
     * The %s is filled in with a String.format-style call by the caller, using the invite id.
     */
    public static String inviteUrl(){
        return "csosApi15".equals("custom") ? "/invite/custom?id=%s&v=1&device=android"
                : "/invite?id=%s&v=1&device=android";
    }

    @ColorInt
    public static int PrimaryColor() {
        // Without an application context, the fallback literal is cached and returned from then
        // on, even after a context becomes available.
        if (primaryColor == 0) {
            int color = Color.parseColor("#03c00d");
            Context context = Eko.applicationContext;
            if (context != null) {
                // Colors live in Eko.EKO_SHARED_PREFERENCES, not in AppManager.EKO_SHARED_PREFERENCES.
                SharedPreferences prefs = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                color = prefs.getInt(SHARED_PREF_PRIMARY_COLOR_KEY, context.getResources().getColor(R.color.AppPrimaryColor));
            }
            primaryColor = color;
        }
        return primaryColor;
    }

    /**
     * Needs Eko.applicationContext to be set. A write happens only when the value differs from
     * what is stored or from the resource default, so setting the default color stores nothing and
     * later reads still return it.
     */
    public static void setPrimaryColor(@ColorInt int primaryColor) {
        Context context = Eko.applicationContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int existingPrimaryColor = sharedPreferences.getInt(SHARED_PREF_PRIMARY_COLOR_KEY, context.getResources().getColor(R.color.AppPrimaryColor));
        if (existingPrimaryColor != primaryColor) {
            // set new value.
            sharedPreferences.edit().putInt(SHARED_PREF_PRIMARY_COLOR_KEY, primaryColor).apply();
        }
        CustomNetworkValues.primaryColor = primaryColor;
    }

    @ColorInt
    public static int AccentColor() {
        if (accentColor == 0) {
            int color = Color.parseColor("#03c00d");
            Context context = Eko.applicationContext;
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                color = prefs.getInt(SHARED_PREF_ACCENT_COLOR_KEY, context.getResources().getColor(R.color.AccentColor));
            }
            accentColor = color;
        }
        return accentColor;
    }

    public static void setAccentColor(@ColorInt int accentColor) {
        Context context = Eko.applicationContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int existingAccentColor = sharedPreferences.getInt(SHARED_PREF_ACCENT_COLOR_KEY, context.getResources().getColor(R.color.AccentColor));
        if (existingAccentColor != accentColor) {
            // set new value.
            sharedPreferences.edit().putInt(SHARED_PREF_ACCENT_COLOR_KEY, accentColor).apply();
        }
        CustomNetworkValues.accentColor = accentColor;
    }

    public static boolean allowSignup() {
        return allowSignup;
    }

    /*
       Routes the register action to a WebView Register Activity instead of native screens
     */
    public static boolean routeToWebViewRegister() {
        // The literals differ, so this returns true and registration uses the WebView activity.
        return !"csosApi15".equals("custom");
    }

    public static boolean showResetPasswordButton() {
        return false;
    }

    public static boolean showInviteButton() {
        return showInviteButton;
    }

    public static boolean showUpdateAccountButton() {
        return showUpdateAccountButton;
    }

    public static boolean useCustomGroupCoverPhoto() { return useCustomGroupCoverPhoto; }

    public static boolean showUserJobTitleInSettingPage() { return showUserJobTitleInSettingPage; }

    public static boolean showUserEmailInSettingPage() { return showUserEmailInSettingPage; }

    public String usernameLabelTitle() {
        return "Email";
    }

    public String usernamePlaceholder() {
        return "Company email";
    }

    public String commendationLeaderboardName(){
        return "Top Thumbs Up";
    }

    /////// FOR ANDROID CLIENT TO LOAD STATIC ASSETS
    public String staticAssetsHost() {
        return "https://static-host.example/static";
    }

    public String connectingStatusMessage() {
        return "Establishing secure connection";
    }

    /**
     * Colors are saved to preferences as well as cached; the flags live only in memory and go back
     * to their defaults on restart until a network is applied again.
     */
    public static void setValues(Network network) {
        setAccentColor(network.accentColor());
        setPrimaryColor(network.primaryColor());
        allowSignup = network.db.isAllow_registration();
        showUpdateAccountButton = network.db.isAllow_account_update();
        showInviteButton = network.db.isAllow_invite();
        commendationsEnabled = network.db.isAllow_commendation();
    }
}
