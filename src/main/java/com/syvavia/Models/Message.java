/*
 * Message wraps a stored MessageDB together with the Realm it came from. createOrUpdate and update
 * turn server JSON into stored fields, getType turns the stored type string into int codes, and
 * the getters resolve the linked user, thread and commendation. Text data is encrypted with KMS
 * under the message id when written and decrypted only when sync sends it. createOrUpdate,
 * updateData and updateParentLastActivity write to managed objects, so the caller must already be
 * in a write transaction; sync opens its own transaction for the server's reply.
 */
package com.syvavia.Models;

import android.util.Log;

import com.syvavia.App.AppManager;
import com.syvavia.EventBus.AuthState;
import com.syvavia.Sticker.StickerManager;
import com.syvavia.Stream.JSONStream;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.Utils.CallbackWithError;

import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

public class Message {
    public MessageDB db;
    private Realm realm;
    private static String TAG = "USER_MODEL";

    /**
     * The flag belongs to this wrapper instance, so a new Message over the same record starts at
     * false and may start another fetch.
     */
    private boolean commendationQueried;

    public static final int MESSAGE_ORIGIN_MINE = 0;
    public static final int MESSAGE_ORIGIN_SOMEONE_ELSE = 1;

    /**
     * The int codes are not in the order of the strings below: sticker is 3 and commendation is 4.
     */
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_IMAGE = 1;
    public static final int MESSAGE_TYPE_ACK = 2;
    public static final int MESSAGE_TYPE_COMMENDATION = 4;
    public static final int MESSAGE_TYPE_STICKER = 3;
    public static final int MESSAGE_TYPE_VIDEO = 5;

    public Message(Realm realm, MessageDB messageDB) {
        db = messageDB;
        this.realm = realm;
    }

    /**
     * These strings are the values of MessageDB's type field that getType recognises and that sync
     * sends as "type".
     */
    public static final String TEXT = "text";
    public static final String PICTURE = "picture";
    public static final String ACK = "ack";
    public static final String COMMENDATION = "commendation";
    public static final String STICKER = "sticker";
    public static final String VIDEO = "video";
    public static final String CREATED = "created";

    public static MessageDB findById(Realm realm, String _id) {
        // findFirst returns null when no message has this id.
        return realm.where(MessageDB.class).equalTo("_id", _id).findFirst();
    }

    public static Message createOrUpdate(final Realm realm, JSONObject jsonMessage) {
        MessageDB messageDB = realm.where(MessageDB.class).equalTo("_id", jsonMessage.optString("_id")).findFirst();
        if (messageDB == null) {
            // Only a new record is imported whole from JSON, which also sets its type. An existing
            // record keeps its stored type, and only the fields set in update are refreshed.
            messageDB = realm.createObjectFromJson(MessageDB.class, jsonMessage);
        }

        // update runs for new records too, so the raw "data" from createObjectFromJson is replaced
        // by the encrypted form. Keys missing from the JSON overwrite stored values with org.json
        // defaults: 0 for longs, NaN for ratio and false for deleted.
        update(messageDB, jsonMessage);

        // The nested user and commendation are saved in the same transaction as the message.
        JSONObject userObject = jsonMessage.optJSONObject("user");
        if (userObject != null) {
            User.createOrUpdate(realm, userObject);
        }

        JSONObject commendationObject = jsonMessage.optJSONObject("commendation");
        if (commendationObject != null) {
            Commendation.createOrUpdate(realm, commendationObject);
        }

        return new Message(realm, messageDB);
    }

    private static void update(MessageDB messageDB, JSONObject jsonMessage) {
        // The data branch reads the type already stored on the record, so the type must be set
        // before this call.
        updateData(messageDB, jsonMessage.optString("data"));

        messageDB.setUid(jsonMessage.optString("uid"));
        messageDB.setGid(jsonMessage.optString("gid"));
        messageDB.setTid(jsonMessage.optString("tid"));
        messageDB.setLastEdited(jsonMessage.optLong("lastEdited"));
        messageDB.setCreated(jsonMessage.optLong("created"));
        messageDB.setThreadSegment(jsonMessage.optLong("threadSegment"));
        messageDB.setRatio(jsonMessage.optDouble("ratio"));
        messageDB.setDeleted(jsonMessage.optBoolean("deleted"));
    }

    /**
     * For example, type "text" stores the KMS ciphertext keyed by the message _id, while "picture"
     * stores jsonData unchanged.
     */
    public static void updateData(MessageDB messageDB, String jsonData) {
        // Text content is stored encrypted
        if (TEXT.equals(messageDB.getType())) {
            // The key id is the message _id, and sync decrypts with the same id. Changing _id
            // after this call would break that pairing.
            String encrypted = KMS.get().encrypt(messageDB.get_id(), jsonData);
            messageDB.setData(encrypted);
        } else {
            messageDB.setData(jsonData);
        }
    }

    public double getStickerSize() {
        // The stored data of a sticker message is used as the sticker path. Each call repeats the
        // lookup in StickerManager.
        return StickerManager.getInstance().getStickerDataForPath(db.getData()).size;
    }

    public double getStickerRatio() {
        return StickerManager.getInstance().getStickerDataForPath(db.getData()).ratio;
    }

    public int getType() {
        // The code starts at text, so a null type, "text", or any string not listed here, such as
        // "file", all give MESSAGE_TYPE_TEXT.
        int type = MESSAGE_TYPE_TEXT;
        if (db.getType()==null || db.getType().equals(TEXT)) {
            type = MESSAGE_TYPE_TEXT;
        } else if (db.getType()!=null && db.getType().equals(PICTURE)) {
            type = MESSAGE_TYPE_IMAGE;
        } else if (db.getType()!=null && db.getType().equals(ACK)) {
            type = MESSAGE_TYPE_ACK;
        } else if (db.getType()!=null && db.getType().equals(COMMENDATION)) {
            type = MESSAGE_TYPE_COMMENDATION;
        } else if (db.getType()!=null && db.getType().equals(STICKER)) {
            type = MESSAGE_TYPE_STICKER;
        } else if (db.getType()!=null && db.getType().equals(VIDEO)) {
            type = MESSAGE_TYPE_VIDEO;
        }
        return type;
    }

    public User getUser() {
        // Each call queries Realm again by uid and creates a new wrapper; nothing is cached.
        UserDB userDB = realm.where(UserDB.class).equalTo("_id", db.getUid()).findFirst();
        return new User(realm, userDB);
    }

    public Thread getThread() {
        ThreadDB threadDB = realm.where(ThreadDB.class).equalTo("_id", db.getTid()).findFirst();
        return new Thread(realm, threadDB);
    }


    /**
     * Returns null unless this is a stored commendation. If the commendation is not stored locally,
     * the first call starts a server fetch. The flag is cleared only when the fetch fails, so a
     * later call can retry.
     */
    public Commendation getCommendation() {
        Commendation commendation = null;
        if (this.getType()==Message.MESSAGE_TYPE_COMMENDATION) {
            // For a commendation message, the data field holds the commendation's id.
            CommendationDB commendationDB = Commendation.findById(realm, db.getData());
            if (commendationDB == null && !commendationQueried) {  // query only once; allowed again after a failed query
                commendationQueried = true;
                Commendation.queryForCommendation(db.getData(), new Commendation.CallbackWithErrorAndCommendationId() {
                    @Override
                    public void run(boolean success, String error, String commendationId) {
                        if (!success) {
                            commendationQueried = false;
                        }
                    }
                });
            } else if (commendationDB != null) {
                commendation = new Commendation(realm, commendationDB);
            }
        }
        return commendation;
    }

    public boolean isMine() {
        // Each call does a fresh user lookup through getUser.
        return getUser().isSelf();
    }

    public void updateParentLastActivity() {
        ThreadDB threadDB = Thread.findById(realm, db.getTid());
        // Last activity only moves forward. If the message was created at 1000 and the thread's
        // last activity is 900, the thread becomes 1000 and the thread passes it upward. If the
        // message was created at 800, nothing changes at any level.
        if ((threadDB != null) && (db.getCreated()>threadDB.getLastActivity())) {
            threadDB.setLastActivity(db.getCreated());
            Thread thread = new Thread(realm, threadDB);
            thread.updateParentLastActivity();
        }
    }

    public void sync(final CallbackWithError callback) {
        final Message self = this;
        // "data" is first put as stored. For text it is then replaced with the decrypted
        // plaintext, so the server gets readable text. "ratio" is sent only for pictures and
        // videos. Every code getType can return sets a "type".
        JSONObject message = new JSONObject(new HashMap() {{
            put("_id", self.db.get_id());
            put("tid", self.db.getTid());
            put("gid", self.db.getGid());
            put("uid", self.db.getUid());
            put("data", self.db.getData());
            if (self.getType() == Message.MESSAGE_TYPE_TEXT) {
                put("type", TEXT);
                put("data", KMS.get().decrypt(self.db.get_id(), self.db.getData()));
            }
            if (self.getType() == Message.MESSAGE_TYPE_IMAGE) {
                put("type", PICTURE);
                put("ratio", self.db.getRatio());
            }
            if (self.getType() == Message.MESSAGE_TYPE_STICKER) {
                put("type", STICKER);
            }
            if (self.getType() == Message.MESSAGE_TYPE_ACK) {
                put("type", ACK);
            }
            if (self.getType() == Message.MESSAGE_TYPE_COMMENDATION) {
                put("type", COMMENDATION);
            }
            if (self.getType() == Message.MESSAGE_TYPE_VIDEO) {
                put("type", VIDEO);
                put("ratio", self.db.getRatio());
            }
            put("deleted", self.db.isDeleted());
        }});

        Timber.e("messageToSendHash :  %s", message);
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("message.sync", message, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String errorMessage) {
                // After logout the reply is ignored and the callback is not run.
                if (AppManager.getInstance().getAuthState() == AuthState.AuthStateNone) return;
                try {
                    // Sync state 1 is left as it is on both failure and success. Any other state
                    // becomes 3 here and 0 in result.
                    if (self.db.getSyncState() != 1) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                self.db.setSyncState(3);
                            }
                        });
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException from Realm is only logged, and the callback still
                    // reports the failure.
                    Log.e(TAG, "", e);
                }

                if (callback != null) {
                    callback.run(false, errorMessage);
                }
            }

            @Override
            public void result(Object result) {
                if (AppManager.getInstance().getAuthState() == AuthState.AuthStateNone) return;
                // A result that is not a JSON object returns without running the callback.
                if (!(result instanceof JSONObject)) return;
                final JSONObject resultObject = (JSONObject)result;

                self.realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The server's copy goes through createOrUpdate, so its fields overwrite
                        // the local record in the same transaction as the state change.
                        createOrUpdate(realm, resultObject);
                        if (self.db.getSyncState() != 1) {
                            self.db.setSyncState(0);
                        }
                    }
                });

                if (callback != null) {
                    callback.run(true, null);
                }
            }
        });
    }
}
