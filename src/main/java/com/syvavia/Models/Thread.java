/*
 * Wraps a stored thread row together with the Realm it was read from, and uses that Realm for
 * every query and transaction, so the Realm must stay open while the wrapper is in use. It upserts
 * threads from server JSON along with their embedded user and last message. It also looks up the
 * thread's owner, group and messages, clears unread state, and uploads the thread over the stream
 * RPC. After an upload answer, syncState becomes 0 on success or 3 on error, unless the row was
 * reset to 1 in the meantime.
 */
package com.syvavia.Models;

import com.syvavia.App.AppManager;
import com.syvavia.EventBus.AuthState;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Utils.CallbackWithError;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Thread {
    private static String TAG = "THREAD_MODEL";

    private Realm realm;
    public ThreadDB db;

    public Thread(Realm realm, ThreadDB db) {
        this.db = db;
        this.realm = realm;
    }

    public static ThreadDB findById(Realm realm, String threadId) {
        return realm.where(ThreadDB.class).equalTo("_id", threadId).findFirst();
    }

    /**
     * Must run inside a write transaction. A new row is built from the whole JSON object, while an
     * existing row gets only the fields that update copies; embedded user and lastMessage objects
     * are passed to their own createOrUpdate.
     */
    public static Thread createOrUpdate(Realm realm, JSONObject dataHash) {
        ThreadDB threadDB = realm.where(ThreadDB.class).equalTo("_id", dataHash.optString("_id")).findFirst();
        if (threadDB == null) {
            threadDB = realm.createObjectFromJson(ThreadDB.class, dataHash);
        } else {
            update(threadDB, dataHash);
        }

        JSONObject user = dataHash.optJSONObject("user");
        if (user != null) {
            User.createOrUpdate(realm, user);
        }

        JSONObject lastMessage = dataHash.optJSONObject("lastMessage");
        if (lastMessage != null) {
            Message.createOrUpdate(realm, lastMessage);
        }

        return new Thread(realm, threadDB);
    }

    /**
     * optString, optLong and optInt return empty or zero for absent keys, so a key missing from
     * the JSON overwrites the stored value instead of keeping it.
     */
    private static void update(ThreadDB threadDB, JSONObject dataHash) {
        threadDB.setName(dataHash.optString("name"));
        threadDB.setType(dataHash.optString("type"));

        threadDB.setGid(dataHash.optString("gid"));
        threadDB.setUid(dataHash.optString("uid"));

        threadDB.setLastActivity(dataHash.optLong("lastActivity"));
        threadDB.setOpenCount(dataHash.optInt("openCount"));
        threadDB.setReadByCount(dataHash.optInt("readByCount"));
    }

    public boolean isGeneralDiscussionThread() {
        return "discussion".equals(db.getType());
    }

    public boolean isMine() {
        // Returns false when no user row matches the thread's uid; otherwise the user's isSelf
        // decides.
        User user = this.getUser();
        return (user.db != null) && this.getUser().isSelf();
    }

    /**
     * Always returns a User, which wraps null when no row matches, so callers must check db.
     */
    public User getUser() {
        UserDB userDB = this.realm.where(UserDB.class).equalTo("_id", db.getUid()).findFirst();
        return new User(this.realm, userDB);
    }

    public Group getGroup() {
        GroupDB groupDB = this.realm.where(GroupDB.class).equalTo("_id", db.getGid()).findFirst();
        return new Group(this.realm, groupDB);
    }

    public void markAsRead() {
        // The local unread count is cleared before the server is told, and no callback is passed,
        // so a failed RPC leaves the local count at 0. Realm does not allow this call while a
        // transaction is already open on the same Realm.
        this.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                db.setUnreadCount(0);
            }
        });

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("thread.markRead", this.db.get_id(), null);
    }

    public Message getLastMessage() {
        RealmResults<MessageDB> res = this.realm.where(MessageDB.class).equalTo("tid", db.get_id()).findAllSorted("created", Sort.DESCENDING);
        return !res.isEmpty() ? new Message(this.realm, res.first()) : null;
    }

    public ArrayList<MessageDB> lastMessagesWithLimit(int limit) {
        RealmResults<MessageDB> res = this.realm.where(MessageDB.class).equalTo("tid", db.get_id()).findAllSorted("created", Sort.DESCENDING);
        ArrayList<MessageDB> ret = new ArrayList<>(res.size());

        // The result is capped at limit: with 10 messages and limit 3, the three newest are
        // returned; a limit of 0 or less gives an empty list.
        for(int i = 0; i < Math.min(res.size(), limit); i++) {
            ret.add(res.get(i));
        }

        return ret;
    }

    public ArrayList<MessageDB> imageMessagesWithLimit(int limit) {
        // limit bounds both threadSegment and the row count. With limit 5, only non-deleted
        // pictures posted by the thread's owner in segments below 5 are kept, oldest first, and at
        // most 5 of them are returned.
        RealmResults<MessageDB> res = this.realm.where(MessageDB.class).equalTo("tid", db.get_id()).equalTo("uid", db.getUid()).equalTo("type", "picture").lessThan("threadSegment", limit).equalTo("deleted", false).findAllSorted("created", Sort.ASCENDING);
        ArrayList<MessageDB> ret = new ArrayList<>(res.size());

        for(int i = 0; i < Math.min(res.size(), limit); i++) {
            ret.add(res.get(i));
        }

        return ret;
    }

    public int imageMessageCountWithLimit(int limit) {
        // Uses the same filter without the count cap, so the result can exceed limit: 8 matching
        // pictures in segments below 5 give 8 here, while imageMessagesWithLimit(5) returns 5.
        RealmResults<MessageDB> res = this.realm.where(MessageDB.class).equalTo("tid", db.get_id()).equalTo("uid", db.getUid()).equalTo("type", "picture").lessThan("threadSegment", limit).equalTo("deleted", false).findAllSorted("created", Sort.ASCENDING);
        return res.size();
    }

    public void sync(final CallbackWithError callback) {
        JSONObject threadToSendHash = new JSONObject(new HashMap() {
            {
                put("_id", Thread.this.db.get_id());
                put("gid", Thread.this.db.getGid());
                put("name", Thread.this.db.getName());
                put("created", AppManager.getInstance().getServerAdjustedCurrentTime());
            }
        });
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("thread.sync", threadToSendHash, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String error) {
                // When the auth state is none, neither the row nor the callback is touched.
                if (AppManager.getInstance().getAuthState() != AuthState.AuthStateNone) {
                    // A row set back to 1 while the call was out keeps that state, so the send
                    // queue picks it up again; otherwise the row is marked 3.
                    if (db.getSyncState() != 1) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                db.setSyncState(3);
                            }
                        });
                    }
                    if (callback != null) {
                        callback.run(false, error);
                    }
                }
            }

            @Override
            public void result(Object result) {
                if (AppManager.getInstance().getAuthState() != AuthState.AuthStateNone) {
                    // A result that is not a JSONObject changes nothing, and the callback is not
                    // run.
                    if (result instanceof JSONObject) {
                        final JSONObject resultObject = (JSONObject) result;
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The server's copy is merged through createOrUpdate before the
                                // row is marked 0.
                                Thread.createOrUpdate(realm, resultObject);
                                if (db.getSyncState() != 1) {
                                    db.setSyncState(0);
                                }
                            }
                        });
                        if (callback != null) {
                            callback.run(true, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes to a managed group without opening a transaction, so the caller must already be in
     * one. Example: a thread activity of 200 against a group at 150 sets the group to 200 and
     * unarchives it; an activity of 100 leaves the group unchanged.
     */
    public void updateParentLastActivity() {
        GroupDB parentGroup = Group.findById(realm, db.getGid());
        if (parentGroup != null) {
            if (db.getLastActivity() > parentGroup.getLastActivity()) {
                parentGroup.setLastActivity(db.getLastActivity());
                parentGroup.setArchived(false);
            }
        }
    }

}
