package com.syvavia.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of a profile field the network defines (NetworkDB.userProfileFields); a user's
 * value for it is in UserDB.extraData under its _id.
 */
public class UserProfileFieldDB extends RealmObject {
    @PrimaryKey
    private String _id;
    private String name;
    private String type;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
