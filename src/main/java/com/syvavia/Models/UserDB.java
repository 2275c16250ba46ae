/*
 * Holds one user's stored profile, role, suspension and reachability values as a Realm row. Fields
 * are read and written through plain accessors, and primitive fields read as false or 0 until they
 * are written.
 */
package com.syvavia.Models;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Realm model of a user of the network, filled by User.createOrUpdate. Fields named as the
 * payload keys are also filled by createObjectFromJson; User.update writes every field after it.
 */
public class UserDB extends RealmObject {
    /**
     * _id is indexed for fast lookups. Unlike the _id of UserProfileFieldDB, it is not a primary
     * key, so Realm itself does not reject a second row with the same value.
     */
    @Index
    private String _id;
    private String firstname;
    private String lastname;
    private String email;
    private String avatar;
    private String coverPhoto;
    private String about;
    private String goal;
    private String position;
    private String status;
    /**
     * The underscore matches the payload key, so renaming the field would stop
     * createObjectFromJson from filling it from that key.
     */
    private String mood_sticker;
    /**
     * Defaults to false, so a row not yet updated reads as not an admin.
     */
    private boolean networkAdmin;
    /**
     * The stored field keeps the "is" prefix, while its accessors are isVerified() and
     * setVerified().
     */
    private boolean isVerified;
    /**
     * An int that stays 0 until written; nothing here limits its range.
     */
    private int level;
    /**
     * Seconds; 0 when the user is not suspended (see user.suspend).
     */
    private long suspensionTime;
    private String reachabilityStatus;
    /**
     * This flag and the team flag below are separate and independent, and each reads false until
     * it is written.
     */
    private boolean reachabilityPermissionChat;
    private boolean reachabilityPermissionTeam;
    private long lastActivity;
    /**
     * The user's profile field values as JSON text, keyed by UserProfileFieldDB _id.
     */
    private String extraData;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMood_sticker() {
        return mood_sticker;
    }

    public void setMood_sticker(String mood_sticker) {
        this.mood_sticker = mood_sticker;
    }

    public boolean isNetworkAdmin() {
        return networkAdmin;
    }

    public void setNetworkAdmin(boolean networkAdmin) {
        this.networkAdmin = networkAdmin;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        this.isVerified = verified;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getSuspensionTime() {
        return suspensionTime;
    }

    /**
     * No check is made here, so any value, including a negative one, is stored as given.
     */
    public void setSuspensionTime(long suspensionTime) {
        this.suspensionTime = suspensionTime;
    }

    public String getReachabilityStatus() {
        return reachabilityStatus;
    }

    public void setReachabilityStatus(String reachabilityStatus) {
        this.reachabilityStatus = reachabilityStatus;
    }

    public boolean isReachabilityPermissionChat() {
        return reachabilityPermissionChat;
    }

    public void setReachabilityPermissionChat(boolean reachabilityPermissionChat) {
        this.reachabilityPermissionChat = reachabilityPermissionChat;
    }

    public boolean isReachabilityPermissionTeam() {
        return reachabilityPermissionTeam;
    }

    public void setReachabilityPermissionTeam(boolean reachabilityPermissionTeam) {
        this.reachabilityPermissionTeam = reachabilityPermissionTeam;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    /**
     * Returns the raw JSON text unparsed, or null if it was never set.
     */
    public String getExtraData() {
        return extraData;
    }

    /**
     * Takes the whole JSON text at once, so changing one field's value means writing back the full
     * object.
     */
    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
