/*
 * Wraps a stored network row and turns its theme and action colour strings into Android colour
 * ints. It falls back to the app's resource colours when the row is null, the string is empty, or
 * the string does not parse. createOrUpdate upserts the row from JSON by its primary key.
 */
package com.syvavia.Models;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

import com.syvavia.App.Eko;
import com.syvavia.eko.R;

import io.realm.Realm;

import org.json.JSONObject;

public class Network {
    public NetworkDB db;

    public Network(NetworkDB networkDB) {
        db = networkDB;
    }

    public static Network createOrUpdate(Realm realm, JSONObject dataHash) {
        // Realm requires an open write transaction here; an existing row with the same _id is
        // updated instead of duplicated.
        NetworkDB networkDB = realm.createOrUpdateObjectFromJson(NetworkDB.class, dataHash);
        return new Network(networkDB);
    }

    @ColorInt
    public int primaryColor() {
        if (db != null) {
            if (!TextUtils.isEmpty(db.getTheme_color())) {
                String color = db.getTheme_color();
                // Values stored with or without a leading hash are accepted, e.g. FF8800 becomes
                // #FF8800; a value such as xyz makes parseColor throw, and control falls through
                // to the default.
                if (!color.startsWith("#")) {
                    color = "#" + color;
                }

                try {
                    return Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                }
            }
        }

        return Eko.applicationContext.getResources().getColor(R.color.AppPrimaryColor);
    }

    @ColorInt
    public int accentColor() {
        if (db != null) {
            if (!TextUtils.isEmpty(db.getAction_color())) {
                String color = db.getAction_color();
                if (!color.startsWith("#")) {
                    color = "#" + color;
                }

                try {
                    return Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                }
            }
        }

        return Eko.applicationContext.getResources().getColor(R.color.AccentColor);
    }

}
