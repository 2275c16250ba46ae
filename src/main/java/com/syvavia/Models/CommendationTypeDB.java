package com.syvavia.Models;

import io.realm.RealmObject;

/**
 * Realm model of a commendation type of the network (from the connect data's commendationTypes).
 * color may lack the leading #; image is an image id.
 */
public class CommendationTypeDB extends RealmObject {
    private String name;
    private String color;
    private String image;
    private boolean deleted;

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
