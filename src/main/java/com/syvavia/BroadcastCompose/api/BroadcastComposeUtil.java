/*
 * Posts the same content to each given group by making one message.sync call per group, addressed
 * to that group's general discussion thread. Each call gets its own wrapped callback. The wrapper
 * writes the server's returned message into Realm and then passes the result on, so the caller's
 * callback runs once per group.
 */
package com.syvavia.BroadcastCompose.api;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.AuthState;
import com.syvavia.Models.Group;
import com.syvavia.Models.Message;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Stream.JSONStream;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Sends one post to several groups at once: no broadcast RPC exists, so each group gets the post
 * as a new message through message.sync into its general discussion thread. The server's copy in
 * each reply is stored, as Message.sync stores its reply, before the callback runs.
 */
public class BroadcastComposeUtil {
    private static final String RPC_SYNC = "message.sync";

    public static void send(String gid, String data, String type, double ratio, JSONStream.StandardRpcCallback callback) {
        send(new String[]{gid}, data, type, ratio, callback);
    }

    public static void send(String[] gids, String data, String type, double ratio, JSONStream.StandardRpcCallback callback) {
        // One Realm instance serves all the thread lookups and is closed in finally, even if
        // building a post throws.
        Realm realm = RealmLogger.getRealmInstance();
        try {
            for (String gid : gids) {
                ThreadDB discussion = Group.getGeneralDiscussionThread(realm, gid);
                JSONObject post = new JSONObject();
                try {
                    // A fresh random id for each group makes every copy its own message.
                    post.put("_id", UUID.randomUUID().toString());
                    // A group without a general discussion thread yields null here. JSONObject.put
                    // treats a null value as removing the key, so that post goes out without a
                    // tid.
                    post.put("tid", discussion == null ? null : discussion.get_id());
                    post.put("gid", gid);
                    post.put("type", type);
                    post.put("data", data);
                    post.put("ratio", ratio);
                } catch (JSONException e) {
                    // put(double) rejects NaN and infinite values, so such a ratio ends up here as
                    // an IllegalArgumentException. That stops the loop, and calls already issued
                    // for earlier groups remain issued.
                    throw new IllegalArgumentException(e);
                }
                AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(RPC_SYNC, post, storing(callback));
            }
        } finally {
            realm.close();
        }
    }

    private static JSONStream.StandardRpcCallback storing(final JSONStream.StandardRpcCallback callback) {
        return new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                // A null callback is allowed, and errors are then dropped.
                if (callback != null) {
                    callback.error(errorMessage);
                }
            }

            @Override
            public void result(final Object result) {
                // As in Message.sync, a reply that arrives after logout is not stored.
                if (result instanceof JSONObject && AppManager.getInstance().getAuthState() != AuthState.AuthStateNone) {
                    Realm realm = RealmLogger.getRealmInstance();
                    try {
                        // The write opens its own Realm instance and closes it afterwards, and the
                        // callback runs only after the transaction.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Message.createOrUpdate(realm, (JSONObject) result);
                            }
                        });
                    } finally {
                        realm.close();
                    }
                }
                if (callback != null) {
                    callback.result(result);
                }
            }
        };
    }

    public static void sendText(String gid, String text, JSONStream.StandardRpcCallback callback) {
        sendText(new String[]{gid}, text, callback);
    }

    public static void sendText(String[] gids, String text, JSONStream.StandardRpcCallback callback) {
        // Text posts use a ratio of 1.0.
        send(gids, text, Message.TEXT, 1.0, callback);
    }
}
