/*
 * A plain bean that Realm stores: the accessors only read and write fields, and _id is indexed but
 * not a primary key, so duplicates are not refused. GroupViewAdapter shows name as a topic title,
 * formats lastActivity as the row's time, and passes uid to onAvatarClick.
 */
package com.syvavia.Models;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Realm model of a thread (topic) of a group. type "discussion" is the group's general thread.
 * syncState: 1 waiting, 2 sending, 0 sent, 3 failed.
 */
public class ThreadDB extends RealmObject {
    @Index
    private String _id;
    private String gid;
    private String uid;
    private String name;
    private String type;
    /**
     * Feeds the row's time through DateFormatter.HomeViewDateFormat; a new row holds 0 until set.
     */
    private long lastActivity;
    private int openCount;
    private int readByCount;
    /**
     * Local only: raised by ModelReceiveQueue for new threads and messages from others.
     */
    private int unreadCount;
    private boolean isDeleted;
    private boolean archived;
    /**
     * Java's default 0 makes a new row read as sent until setSyncState changes it.
     */
    private int syncState;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Shown as the topic row's title; the discussion row uses a fixed string instead.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public int getReadByCount() {
        return readByCount;
    }

    public void setReadByCount(int readByCount) {
        this.readByCount = readByCount;
    }

    /**
     * GroupViewAdapter shows the unread indicator for any value other than 0.
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }
}
