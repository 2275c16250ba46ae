/*
 * A plain bean that Realm stores, whose accessors only read and write fields; _id is indexed but
 * not a primary key, so lookups by it are fast while duplicates are not refused.
 */
package com.syvavia.Models;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Realm model of a media upload waiting to be sent; the fields are the columns of UploadMediaDBRealmProxy.
 */
public class UploadMediaDB extends RealmObject {
    @Index
    private String _id;
    /**
     * state is a free string with no values checked here, and it is null until setState runs.
     */
    private String state;
    private String data;
    private String type;
    /**
     * ratio defaults to 0.0 and created to 0 until their setters run.
     */
    private double ratio;
    private long created;
    /**
     * path, mid and tid stay null until their setters run.
     */
    private String path;
    private String mid;
    private String tid;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
