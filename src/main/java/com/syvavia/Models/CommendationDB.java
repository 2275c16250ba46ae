package com.syvavia.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of a commendation one user gave another, filled by
 * Commendation.createOrUpdate through createOrUpdateObjectFromJson.
 */
public class CommendationDB extends RealmObject {
    @PrimaryKey
    private String _id;
    private String type;
    private String message;
    private String toUserId;
    private String fromUserId;
    private long created;
    /**
     * Local only: ModelReceiveQueue marks received commendations unread.
     */
    private boolean unread;

    public String get_id() {
        return _id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getToUserId() {
        return toUserId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public long getCreated() {
        return created;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
