/*
 * A plain bean whose private fields Realm stores and whose accessors only read and write them; _id
 * is indexed but not a primary key, so Realm speeds lookups by it without refusing duplicates.
 */
package com.syvavia.Models;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Realm model of one message; the fields are the columns of MessageDBRealmProxy. syncState: 1 waiting, 2 sending, 0 sent, 3 failed.
 */
public class MessageDB extends RealmObject {
    @Index
    private String _id;
    private String tid;
    private String uid;
    private String gid;
    private String type;
    /**
     * For text messages this holds the encrypted body, which GroupViewAdapter decrypts through KMS
     * with _id; for picture messages it holds the image address, which GroupViewAdapter resizes
     * and loads.
     */
    private String data;
    private long threadSegment;
    /**
     * created and lastEdited default to 0 until set.
     */
    private long created;
    private long lastEdited;
    private boolean deleted;
    /**
     * ratio defaults to 0.0 until setRatio runs.
     */
    private double ratio;
    /**
     * Java's default 0 means a new row counts as sent until setSyncState gives it another state.
     */
    private int syncState;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getThreadSegment() {
        return threadSegment;
    }

    public void setThreadSegment(long threadSegment) {
        this.threadSegment = threadSegment;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(long lastEdited) {
        this.lastEdited = lastEdited;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }
}
