/*
 * Caches groups from server JSON in Realm and answers queries about a group's threads.
 * createOrUpdate finds or creates the row by _id, refreshes its fields through update, and stores
 * the nested last and discussion threads. retainAll deletes rows of one group type that are not in
 * a given list. Instance methods read the group's threads through the Realm the instance was built
 * with.
 */
package com.syvavia.Models;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class Group {
    public GroupDB db;
    private Realm realm;
    private static String TAG = "GROUP_MODEL";

    public Group(Realm realm, GroupDB groupDB) {
        db = groupDB;
        this.realm = realm;
    }

    /**
     * Must run in a write transaction; unlike Commendation, an existing row is also refreshed from
     * the data.
     */
    public static Group createOrUpdate(Realm realm, JSONObject data) {
        GroupDB groupDB = realm.where(GroupDB.class)
                .equalTo("_id", data.optString("_id"))
                .findFirst();

        if (groupDB == null) {
            groupDB = realm.createObjectFromJson(GroupDB.class, data);
        }

        update(groupDB, data);

        JSONObject lastThread = data.optJSONObject("lastThread");
        if (lastThread != null) {
            Thread.createOrUpdate(realm, lastThread);
        }

        JSONObject discussionThread = data.optJSONObject("discussionThread");
        if (discussionThread != null) {
            Thread.createOrUpdate(realm, discussionThread);
        }

        return new Group(realm, groupDB);
    }

    /**
     * Deletes, in the caller's transaction, every group whose id is absent from the list and whose
     * type equals that of the last list entry, so the list is expected to hold a single type. With
     * an empty list the type stays -1 and only rows stored with type -1 are removed.
     */
    public static void retainAll(Realm realm, List<Group> groups) {
        RealmQuery<GroupDB> q = realm.where(GroupDB.class);
        int groupType = -1;
        for (Group g: groups) {
            q = q.notEqualTo("_id", g.db.get_id());
            groupType = g.db.getGroupType();
        }
        q.equalTo("groupType", groupType).findAll().clear();
    }

    /**
     * Missing fields fall back differently: the name keeps its stored value, the picture, counts
     * and lastActivity reset to empty or zero, every message-type flag defaults to allowed, and
     * archived changes only when the key is present.
     */
    private static void update(GroupDB groupDB, JSONObject data) {
        groupDB.setName(data.optString("name", groupDB.getName()));
        groupDB.setPicture(data.optString("picture"));
        groupDB.setMediaCount(data.optInt("mediaCount"));
        groupDB.setUserCount(data.optInt("userCount"));
        groupDB.setLastActivity(data.optLong("lastActivity"));
        String type = data.optString("type");
        groupDB.setType(type);
        // groupType is derived from the type text, so queries such as retainAll can filter on it.
        groupDB.setGroupType(GroupType.parse(type));
        boolean old = groupDB.isMessageTypeTextAllowed();
        groupDB.setMessageTypeTextAllowed(data.optBoolean("isMessageTypeTextAllowed", true));
        // Logs the text-allowed flag before and after the update, together with the group's type
        // and name.
        Timber.i("%s -> %s : %s (%s)", old, groupDB.isMessageTypeTextAllowed(), groupDB.getType(), groupDB.getName());
        groupDB.setMessageTypePictureAllowed(data.optBoolean("isMessageTypePictureAllowed", true));
        groupDB.setMessageTypeStickerAllowed(data.optBoolean("isMessageTypeStickerAllowed", true));
        groupDB.setMessageTypeCommendationAllowed(data.optBoolean("isMessageTypeCommendationAllowed", true));
        groupDB.setMessageTypeAcknowledgementAllowed(data.optBoolean("isMessageTypeAcknowledgementAllowed", true));

        if (data.has("archived")) {
            groupDB.setArchived(data.optBoolean("archived"));
        }
    }

    public static GroupDB findById(Realm realm, String id) {
        return realm.where(GroupDB.class).equalTo("_id", id).findFirst();
    }

    public static ThreadDB getGeneralDiscussionThread(Realm realm, String gid) {
        return realm.where(ThreadDB.class)
                .equalTo("gid", gid)
                .equalTo("type", "discussion")
                .findFirst();
    }

    public Thread getLastThread() {
        // Newest non-deleted thread of this group by lastActivity; null when there is none.
        RealmResults<ThreadDB> threads = realm.where(ThreadDB.class).equalTo("gid", db.get_id()).equalTo("isDeleted", false).findAllSorted("lastActivity", Sort.DESCENDING);
        if (!threads.isEmpty()) {
            ThreadDB threadDB = threads.first();
            return new Thread(realm, threadDB);
        }
        return null;
    }

    public int getUnreadCount() {
        int count = 0;
        // Sums unreadCount over the group's threads that have a positive count, e.g. 3, 0 and 2
        // give 5; a null sum becomes 0.
        Number sum = realm.where(ThreadDB.class).equalTo("gid", db.get_id()).greaterThan("unreadCount", 0).sum("unreadCount");
        if (sum != null) {
            count = sum.intValue();
        }
        return count;
    }
}
