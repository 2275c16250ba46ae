/*
 * Realm-stored record of one group: its id, display fields, type in both string and numeric form,
 * member and media counters, last-activity time, archive flag, per-kind message permissions and
 * member list. It holds no logic; every getter returns its field and every setter overwrites it
 * without checks. The five permission flags start as true when the object is constructed, so a
 * group allows every message kind until a setter turns one off.
 */
package com.syvavia.Models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 *  Class GroupDB extends with RealmObject
 */
public class GroupDB extends RealmObject {
    @Index
    private String _id;

    private String name;
    private String picture;
    /**
     * type holds the API string and groupType holds the numeric id. GroupType.parse and
     * GroupType.toString convert between them, but nothing here keeps the two fields in sync when
     * only one setter is called.
     */
    private String type;
    private int groupType;
    /**
     * userCount is stored apart from users, so changing the list does not update this count.
     */
    private int userCount;
    private int mediaCount;

    /**
     * setLastActivity accepts any value, earlier or later than the stored one; it does not only
     * move forward.
     */
    private long lastActivity;
    private boolean isArchived;
    private boolean isMessageTypeTextAllowed = true;
    private boolean isMessageTypePictureAllowed = true;
    private boolean isMessageTypeStickerAllowed = true;
    private boolean isMessageTypeCommendationAllowed = true;
    private boolean isMessageTypeAcknowledgementAllowed = true;

    /**
     * setUsers replaces the whole list reference rather than adding or removing members.
     */
    private RealmList<UserDB> users;

    /* ***** Getter & Setter ***** */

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

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public void setArchived(boolean archived) {
        isArchived = archived;
    }

    public boolean isMessageTypeTextAllowed() {
        return isMessageTypeTextAllowed;
    }

    public void setMessageTypeTextAllowed(boolean messageTypeTextAllowed) {
        isMessageTypeTextAllowed = messageTypeTextAllowed;
    }

    public boolean isMessageTypePictureAllowed() {
        return isMessageTypePictureAllowed;
    }

    public void setMessageTypePictureAllowed(boolean messageTypePictureAllowed) {
        isMessageTypePictureAllowed = messageTypePictureAllowed;
    }

    public boolean isMessageTypeStickerAllowed() {
        return isMessageTypeStickerAllowed;
    }

    public void setMessageTypeStickerAllowed(boolean messageTypeStickerAllowed) {
        isMessageTypeStickerAllowed = messageTypeStickerAllowed;
    }

    public boolean isMessageTypeCommendationAllowed() {
        return isMessageTypeCommendationAllowed;
    }

    public void setMessageTypeCommendationAllowed(boolean messageTypeCommendationAllowed) {
        isMessageTypeCommendationAllowed = messageTypeCommendationAllowed;
    }

    public boolean isMessageTypeAcknowledgementAllowed() {
        return isMessageTypeAcknowledgementAllowed;
    }

    public void setMessageTypeAcknowledgementAllowed(boolean messageTypeAcknowledgementAllowed) {
        isMessageTypeAcknowledgementAllowed = messageTypeAcknowledgementAllowed;
    }

    public RealmList<UserDB> getUsers() {
        return users;
    }

    public void setUsers(RealmList<UserDB> users) {
        this.users = users;
    }

}
