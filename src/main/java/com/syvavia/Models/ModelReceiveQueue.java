/*
 * Handles the server's "enqueue" stream event, whose payload holds maps keyed by id for groups,
 * threads, messages and commendations. consumeQueue stores them in a fixed order: groups, threads,
 * thread unread and activity, messages, message unread and activity, commendations, then
 * commendation unread. Each step runs in its own Realm transaction, and each stored record adds a
 * {type, _id} entry to an acknowledgement list. When every step succeeds, the list is sent with
 * "user.clearDeviceQueue". Any exception cancels the open transaction and sends
 * "user.resetDeviceQueue". The order matters because each unread pass looks up records that an
 * earlier committed step created.
 */
package com.syvavia.Models;

import android.util.Log;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Stream.JSONStream;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ModelReceiveQueue {
    private static final String TAG = ModelReceiveQueue.class.getSimpleName();

    /**
     * The constructor is package-private, and every member is static.
     */
    ModelReceiveQueue() {}

    public static void setupStreamHandler() {
        AppManager.getInstance().stream.bindWithCallback("enqueue", new JSONStream.StreamRunnable() {
            @Override
            public void run() {
                // Only the first element of the event results is used; if it is missing or not an
                // object, the event is ignored.
                JSONObject result = this.results.optJSONObject(0);
                if (result != null) {
                    consumeQueue(result);
                }
            }
        });
    }

    public static void consumeQueue(JSONObject object) {
        // The instance is closed in the finally block whether or not processing succeeded.
        Realm realm = RealmLogger.getRealmInstance();

        JSONObject groups = object.optJSONObject("group");
        JSONObject threads = object.optJSONObject("thread");
        JSONObject messages = object.optJSONObject("message");
        JSONObject commendations = object.optJSONObject("commendation");

        List<JSONObject> acknowledgeData = new ArrayList<JSONObject>();

        // Steps commit one at a time, so when a later step throws, cancelTransaction rolls back
        // only the step in progress and earlier steps stay stored.
        try {
            realm.beginTransaction();
            acknowledgeData.addAll(processGroups(realm, groups));
            realm.commitTransaction();

            realm.beginTransaction();
            acknowledgeData.addAll(processThreads(realm, threads));
            realm.commitTransaction();

            realm.beginTransaction();
            // This runs after the thread commit so that findById can see threads that arrived in
            // this payload.
            processThreadsUnreadAndLastActivity(realm, threads);
            realm.commitTransaction();

            realm.beginTransaction();
            acknowledgeData.addAll(processMessages(realm, messages));
            realm.commitTransaction();

            realm.beginTransaction();
            // Messages are stored after threads, so getThread can resolve each message's thread
            // here.
            processMessagesUnreadAndLastActivity(realm, messages);
            realm.commitTransaction();

            realm.beginTransaction();
            acknowledgeData.addAll(processCommendations(realm, commendations));
            realm.commitTransaction();

            realm.beginTransaction();
            setCommendationsUnread(realm, commendations);
            realm.commitTransaction();

            // The acknowledgement list is sent even when it is empty, for example when the payload
            // had none of the four maps.
            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.clearDeviceQueue", acknowledgeData, null);
        }
        catch (Exception e) {
            realm.cancelTransaction();
            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.resetDeviceQueue", e.toString(), null);
            Log.w(TAG, "ModelReceiveQueue parsing exception: " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            RealmLogger.closeRealm(realm);
        }
    }

    private static List<JSONObject> processGroups(Realm realm, JSONObject jsonGroups) {
        List<JSONObject> acknowledgeData = new ArrayList<JSONObject>();
        // A null or empty map adds no acknowledgements.
        if ((jsonGroups!=null) && (jsonGroups.length()>0)) {
            Iterator<String> groupKeys = jsonGroups.keys();
            while (groupKeys.hasNext()) {
                // The acknowledgement uses the map key as _id, while createOrUpdate reads the
                // nested object itself.
                final String gid = groupKeys.next();
                JSONObject group = jsonGroups.optJSONObject(gid);
                Group.createOrUpdate(realm, group);
                JSONObject ack = new JSONObject(new HashMap() {{
                    put("type","group");
                    put("_id",gid);
                }});
                acknowledgeData.add(ack);
            }
        }
        return acknowledgeData;
    }

    private static List<JSONObject> processThreads(Realm realm, JSONObject jsonThreads) {
        List<JSONObject> acknowledgeData = new ArrayList<JSONObject>();
        if ((jsonThreads!=null) && (jsonThreads.length()>0)) {
            Iterator<String> threadKeys = jsonThreads.keys();
            while (threadKeys.hasNext()) {
                final String tid = threadKeys.next();
                JSONObject object = jsonThreads.optJSONObject(tid);
                Thread.createOrUpdate(realm, object);
                JSONObject ack = new JSONObject(new HashMap() {{
                    put("type","thread");
                    put("_id",tid);
                }});
                acknowledgeData.add(ack);
            }
        }
        return acknowledgeData;
    }

    private static void processThreadsUnreadAndLastActivity(Realm realm, JSONObject jsonThreads) {
        if ((jsonThreads!=null) && (jsonThreads.length()>0)) {
            Iterator<String> threadKeys = jsonThreads.keys();
            while (threadKeys.hasNext()) {
                String tid = threadKeys.next();
                JSONObject object = jsonThreads.optJSONObject(tid);
                // isNew is false when the key is absent.
                boolean isNew  = object.optBoolean("isNew");
                // The lookup uses the object's own _id field, not the map key.
                ThreadDB threadDB = Thread.findById(realm, object.optString("_id"));
                if (threadDB != null) {
                    Thread thread = new Thread(realm, threadDB);
                    if (!thread.isMine() && isNew) {
                        // This sets the count to 1 rather than adding to it, and only for a new
                        // thread that is not the user's own.
                        thread.db.setUnreadCount(1);
                    }
                    // Last activity is passed upward for every stored thread, new or not.
                    thread.updateParentLastActivity();
                }
            }
        }
    }

    private static List<JSONObject> processMessages(Realm realm, JSONObject jsonMessages) {
        List<JSONObject> acknowledgeData = new ArrayList<JSONObject>();
        if ((jsonMessages!=null) && (jsonMessages.length()>0)) {
            Iterator<String> messageKeys = jsonMessages.keys();
            while (messageKeys.hasNext()) {
                final String mid = messageKeys.next();
                JSONObject object = jsonMessages.optJSONObject(mid);
                Message.createOrUpdate(realm, object);
                JSONObject ack = new JSONObject(new HashMap() {{
                    put("type","message");
                    put("_id",mid);
                }});
                acknowledgeData.add(ack);
            }
        }
        return acknowledgeData;
    }

    private static void processMessagesUnreadAndLastActivity(Realm realm, JSONObject jsonMessages) {
        if ((jsonMessages!=null) && (jsonMessages.length()>0)) {
            Iterator<String> messageKeys = jsonMessages.keys();
            while (messageKeys.hasNext()) {
                String mid = messageKeys.next();
                JSONObject object = jsonMessages.optJSONObject(mid);
                boolean isNew  = object.optBoolean("isNew");

                MessageDB messageDB = Message.findById(realm, object.optString("_id"));
                if (messageDB != null) {
                    Message message = new Message(realm, messageDB);
                    Thread thread = message.getThread();
                    // getThread always returns a wrapper, so its db is checked for null before the
                    // count is changed.
                    if (thread.db != null) {
                        if (!message.isMine()) {
                            if (isNew) {
                                // Counts add up across steps. A new thread from someone else
                                // starts at 1, and two new messages from others in the same
                                // payload bring it to 3.
                                thread.db.setUnreadCount(thread.db.getUnreadCount() + 1);
                            }
                        }
                    }
                    // This runs for every stored message, including the user's own and ones that
                    // are not new.
                    message.updateParentLastActivity();
                }
            }
        }
    }

    private static List<JSONObject> processCommendations(Realm realm, JSONObject jsonCommendations) {
        List<JSONObject> acknowledgeData = new ArrayList<JSONObject>();
        if ((jsonCommendations!=null) && (jsonCommendations.length()>0)) {
            Iterator<String> commendationKeys = jsonCommendations.keys();
            while (commendationKeys.hasNext()) {
                final String cid = commendationKeys.next();
                JSONObject object = jsonCommendations.optJSONObject(cid);
                Commendation.createOrUpdate(realm, object);
                JSONObject ack = new JSONObject(new HashMap() {{
                    put("type","commendation");
                    put("_id",cid);
                }});
                acknowledgeData.add(ack);
            }
        }
        return acknowledgeData;
    }

    /**
     * Every commendation in the payload is marked unread, whoever it came from. This runs after
     * processCommendations has committed, so findById can see them.
     */
    private static void setCommendationsUnread(Realm realm, JSONObject jsonCommendations) {
        if ((jsonCommendations!=null) && (jsonCommendations.length()>0)) {
            Iterator<String> commendationKeys = jsonCommendations.keys();
            while (commendationKeys.hasNext()) {
                String cid = commendationKeys.next();
                JSONObject object = jsonCommendations.optJSONObject(cid);
                CommendationDB commendationDB = Commendation.findById(realm, object.optString("_id"));
                commendationDB.setUnread(true);
            }
        }
    }

}
