/*
 * Realm-stored settings of one network, keyed by _id: display text, colour strings, feature
 * switches, numeric commendation settings and lists of related rows. Network.createOrUpdate fills
 * it from JSON with Realm's importer, which matches JSON keys to these field names. The snake_case
 * names are therefore the wire keys, and renaming a field changes which key it reads. Every field
 * has a plain getter and setter. On a managed row Realm's generated proxy overrides them, so the
 * setters must run inside a write transaction.
 */
package com.syvavia.Models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NetworkDB extends RealmObject {

    /**
     * The primary key lets createOrUpdateObjectFromJson find and update an existing row instead of
     * inserting a second row with the same id.
     */
    @PrimaryKey
    private String _id;
    /**
     * Display strings are stored exactly as received and stay null until set.
     */
    private String name;
    private String logo;
    private String cover_photo;
    private String description;
    /**
     * Read by Network.primaryColor, which prepends a hash when one is missing and falls back to
     * the app colour when the value is empty or does not parse.
     */
    private String theme_color;
    /**
     * Read by Network.accentColor, with the same hash and fallback handling.
     */
    private String action_color;
    private String notification_color;
    private int security_level;
    /**
     * The allow flags are plain booleans, so each holds false until a value is set.
     */
    private boolean allow_registration;
    private boolean allow_password_reset;
    private boolean allow_status;
    private boolean allow_title_update;
    private boolean allow_account_update;
    private boolean allow_invite;
    private boolean allow_chat;
    private boolean allow_broadcast;
    private boolean allow_commendation;
    private boolean allow_simple_announcements;
    private boolean allow_community;
    /**
     * Lists of related Realm rows; the importer fills them from JSON arrays under these exact key
     * names, and on a managed row they are live lists backed by the database.
     */
    private RealmList<UserProfileFieldDB> userProfileFields;
    private RealmList<CommendationTypeDB> commendationTypeDBs;
    private RealmList<AppNavigationItemDB> appNavigationItems;
    /**
     * The three commendation numbers are ints with no bounds check here; a new row holds 0 for
     * each until set.
     */
    private int commendation_quota;
    private int commendation_received_point_value;
    private int commendation_sent_point_value;
    private String user_agreement;
    private boolean allow_mood_sticker;

    /**
     * Accessor names keep the field spelling, e.g. get_id for _id, so each pair lines up with its
     * JSON key.
     */
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCover_photo() {
        return cover_photo;
    }

    public void setCover_photo(String cover_photo) {
        this.cover_photo = cover_photo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTheme_color() {
        return theme_color;
    }

    public void setTheme_color(String theme_color) {
        this.theme_color = theme_color;
    }

    public String getAction_color() {
        return action_color;
    }

    public void setAction_color(String action_color) {
        this.action_color = action_color;
    }

    public String getNotification_color() {
        return notification_color;
    }

    public void setNotification_color(String notification_color) {
        this.notification_color = notification_color;
    }

    /**
     * Boolean getters use the is prefix, e.g. isAllow_commendation for allow_commendation.
     */
    public boolean isAllow_commendation() {
        return allow_commendation;
    }

    public void setAllow_commendation(boolean allow_commendation) {
        this.allow_commendation = allow_commendation;
    }

    public boolean isAllow_community() { return allow_community; }

    public void setAllow_community(boolean allow_community) { this.allow_community = allow_community; }

    /**
     * The getter returns the field itself; on a managed row that is the live list, so changing it
     * writes to the database and needs a write transaction.
     */
    public RealmList<UserProfileFieldDB> getUserProfileFields() {
        return userProfileFields;
    }

    public void setUserProfileFields(RealmList<UserProfileFieldDB> userProfileFields) {
        this.userProfileFields = userProfileFields;
    }

    public RealmList<CommendationTypeDB> getCommendationTypeDBs() {
        return commendationTypeDBs;
    }

    public void setCommendationTypeDBs(RealmList<CommendationTypeDB> commendationTypeDBs) {
        this.commendationTypeDBs = commendationTypeDBs;
    }

    public RealmList<AppNavigationItemDB> getAppNavigationItems() {
        return appNavigationItems;
    }

    public void setAppNavigationItems(RealmList<AppNavigationItemDB> appNavigationItems) {
        this.appNavigationItems = appNavigationItems;
    }

    public boolean isAllow_registration() {
        return allow_registration;
    }

    public void setAllow_registration(boolean allow_registration) {
        this.allow_registration = allow_registration;
    }

    public boolean isAllow_password_reset() {
        return allow_password_reset;
    }

    public void setAllow_password_reset(boolean allow_password_reset) {
        this.allow_password_reset = allow_password_reset;
    }

    public boolean isAllow_mood_sticker() {
        return allow_mood_sticker;
    }

    public void setAllow_mood_sticker(boolean allow_mood_sticker) {
        this.allow_mood_sticker = allow_mood_sticker;
    }

    public boolean isAllow_status() {
        return allow_status;
    }

    public void setAllow_status(boolean allow_status) {
        this.allow_status = allow_status;
    }

    public boolean isAllow_title_update() {
        return allow_title_update;
    }

    public void setAllow_title_update(boolean allow_title_update) {
        this.allow_title_update = allow_title_update;
    }

    public boolean isAllow_account_update() {
        return allow_account_update;
    }

    public void setAllow_account_update(boolean allow_account_update) {
        this.allow_account_update = allow_account_update;
    }

    public boolean isAllow_invite() {
        return allow_invite;
    }

    public void setAllow_invite(boolean allow_invite) {
        this.allow_invite = allow_invite;
    }

    public boolean isAllow_chat() {
        return allow_chat;
    }

    public void setAllow_chat(boolean allow_chat) {
        this.allow_chat = allow_chat;
    }

    public boolean isAllow_broadcast() {
        return allow_broadcast;
    }

    public void setAllow_broadcast(boolean allow_broadcast) {
        this.allow_broadcast = allow_broadcast;
    }

    public boolean isAllow_simple_announcements() {
        return allow_simple_announcements;
    }

    public void setAllow_simple_announcements(boolean allow_simple_announcements) {
        this.allow_simple_announcements = allow_simple_announcements;
    }

    /**
     * No range check is made here; any int is stored as given.
     */
    public int getSecurity_level() {
        return security_level;
    }

    public void setSecurity_level(int security_level) {
        this.security_level = security_level;
    }

    public int getCommendation_quota() {
        return commendation_quota;
    }

    public void setCommendation_quota(int commendation_quota) {
        this.commendation_quota = commendation_quota;
    }

    public int getCommendation_received_point_value() {
        return commendation_received_point_value;
    }

    public void setCommendation_received_point_value(int commendation_received_point_value) {
        this.commendation_received_point_value = commendation_received_point_value;
    }

    public int getCommendation_sent_point_value() {
        return commendation_sent_point_value;
    }

    public void setCommendation_sent_point_value(int commendation_sent_point_value) {
        this.commendation_sent_point_value = commendation_sent_point_value;
    }

    /**
     * Stored and returned exactly as given; null until set.
     */
    public String getUser_agreement() {
        return user_agreement;
    }

    public void setUser_agreement(String user_agreement) {
        this.user_agreement = user_agreement;
    }
}
