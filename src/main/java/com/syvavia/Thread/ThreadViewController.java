package com.syvavia.Thread;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syvavia.App.AppManager;
import com.syvavia.EventBus.SyncEventBus;
import com.syvavia.Models.Account;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.Thread;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.LocalMediaStore;
import com.syvavia.uploader.mediaupload.PendingUpload;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Writes what the thread screen sends. A message is stored in Realm with an _id made here and
 * syncState 1 (waiting); posting on SyncEventBus then makes ModelSendQueue send it with
 * message.sync. A thread opened for creation is made the same way and sent with thread.sync.
 * Typing alerts go out as the RPC "thread.typing [tid]" and come in as the event "thread.typing"
 * with p[0] = {"tid","uid"}; they reach the screen through typeAlertEventBus.
 */
public class ThreadViewController {

    private static final String TAG = "THREAD_VIEW_CONTROLLER";
    private static final String TYPE_ALERT = "thread.typing";
    /**
     * A typing alert is sent at most once per interval; one received is shown for the duration
     * after the last alert from that user.
     */
    private static final long TYPE_ALERT_INTERVAL = 3000;
    private static final long TYPE_ALERT_DURATION = 5000;

    /**
     * The stream binds one callback per channel for good (it can only drop all of a channel's
     * callbacks), so one callback hands each alert to every controller in use.
     */
    private static JSONStream typeAlertStream;
    private static final ArrayList<ThreadViewController> typeAlertListeners = new ArrayList<>();
    private static final JSONStream.StreamRunnable typeAlertRunnable = new JSONStream.StreamRunnable() {
        @Override
        public void run() {
            JSONObject alert = results.optJSONObject(0);
            if (alert != null) {
                for (ThreadViewController controller : new ArrayList<>(typeAlertListeners)) {
                    controller.didReceiveTypeAlert(alert.optString("tid"), alert.optString("uid"));
                }
            }
        }
    };

    public EventBus typeAlertEventBus = new EventBus();

    protected String threadId;
    protected Realm realm;

    private String threadNameForCreation;
    private String groupIdForCreation;
    private ThreadCreatedListener threadCreatedListener;

    private long lastTypeAlertSent;
    /**
     * Users typing in this thread, with the time of their last alert.
     */
    private final LinkedHashMap<String, Long> typingUsers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ThreadViewController(String threadId, Realm realm) {
        this.threadId = threadId;
        this.realm = realm;

        JSONStream stream = AppManager.getInstance().stream;
        if (typeAlertStream != stream) {
            stream.bindWithCallback(TYPE_ALERT, typeAlertRunnable);
            typeAlertStream = stream;
        }
        typeAlertListeners.add(this);
    }

    public void cleanUp() {
        typeAlertListeners.remove(this);
        handler.removeCallbacksAndMessages(null);
    }

    public void setCreateThreadContext(String threadName, String groupId, ThreadCreatedListener listener) {
        this.threadNameForCreation = threadName;
        this.groupIdForCreation = groupId;
        this.threadCreatedListener = listener;
    }

    /**
     * Without a thread id, stores a new thread in the group given to setCreateThreadContext and
     * sends it with thread.sync; the listener hears of it once the server has it.
     */
    public void createThreadIfNeeded() {
        if (threadId != null) {
            return;
        }
        final String newThreadId = UUID.randomUUID().toString();
        final UserDB self = Account.getAccount(realm).db.getUser();
        final ThreadDB[] threadDB = new ThreadDB[1];
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                threadDB[0] = realm.createObject(ThreadDB.class);
                threadDB[0].set_id(newThreadId);
                threadDB[0].setGid(groupIdForCreation);
                threadDB[0].setUid(self.get_id());
                threadDB[0].setName(threadNameForCreation);
                threadDB[0].setLastActivity(AppManager.getInstance().getServerAdjustedCurrentTime());
                threadDB[0].setSyncState(2);
            }
        });
        threadId = newThreadId;

        new Thread(realm, threadDB[0]).sync(new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                if (success) {
                    if (threadCreatedListener != null) {
                        threadCreatedListener.threadCreated(newThreadId);
                    }
                } else {
                    Timber.e("%s: thread.sync failed: %s", TAG, error);
                }
            }
        });
    }

    /**
     * Stores a message of mine in this thread. syncState 1 queues it for sending; 2 keeps it out
     * of the queue until its media is uploaded. It has no thread segment (-1) until the server's
     * copy comes back.
     */
    public Message createWithType(final String type, final String post, final double ratio, final int syncState) {
        final ThreadDB threadDB = Thread.findById(realm, threadId);
        final UserDB self = Account.getAccount(realm).db.getUser();
        final Message[] message = new Message[1];
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageDB messageDB = realm.createObject(MessageDB.class);
                messageDB.set_id(UUID.randomUUID().toString());
                messageDB.setTid(threadId);
                messageDB.setGid(threadDB.getGid());
                messageDB.setUid(self.get_id());
                messageDB.setType(type);
                Message.updateData(messageDB, post);
                messageDB.setCreated(AppManager.getInstance().getServerAdjustedCurrentTime());
                messageDB.setThreadSegment(-1);
                messageDB.setRatio(ratio);
                messageDB.setSyncState(syncState);
                message[0] = new Message(realm, messageDB);
                message[0].updateParentLastActivity();
            }
        });
        return message[0];
    }

    public void sendTextMessage(String text) {
        createWithType(Message.TEXT, text, 0, 1);
        SyncEventBus.getInstance().post(MessageDB.class);
    }

    public void sendAckMessage() {
        createWithType(Message.ACK, "", 0, 1);
        SyncEventBus.getInstance().post(MessageDB.class);
    }

    public void sendSticker(String path) {
        createWithType(Message.STICKER, path, 0, 1);
        SyncEventBus.getInstance().post(MessageDB.class);
    }

    /**
     * The placeholder for a picture being uploaded: a message at syncState 2 shown from the local
     * thumbnail, found again through LocalMediaStore, with its pending upload under the message's
     * id. Its data is set by updateData once the upload returns the image id.
     */
    public void prepareThumbnailImageMessage(Uri thumbnailUri, Context context, int orientation) {
        double ratio = 1.0d;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(thumbnailUri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth > 0 && options.outHeight > 0) {
                ratio = (double) options.outWidth / (double) options.outHeight;
                // A picture taken sideways is shown turned, so its sides swap.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    ratio = 1.0d / ratio;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "%s: cannot read %s", TAG, thumbnailUri);
        }
        Message message = createWithType(Message.PICTURE, "", ratio, 2);
        if (message != null) {
            LocalMediaStore.getInstance().put(thumbnailUri, message.db.get_id());
            PendingUpload.createUploadMediaDB(message.db.get_id(), ratio, Message.PICTURE, thumbnailUri.toString());
        }
    }

    public void removePreparedMessage(final String messageId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageDB messageDB = Message.findById(realm, messageId);
                if (messageDB != null) {
                    messageDB.removeFromRealm();
                }
            }
        });
    }

    /**
     * Edit of my text message.
     */
    public void updateData(String data, String messageId) {
        updateData(realm, data, messageId);
    }

    /**
     * New data for a message (an edited text, or the id of an uploaded picture or video), which
     * is then sent again.
     */
    public void updateData(Realm realm, final String data, final String messageId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageDB messageDB = Message.findById(realm, messageId);
                if (messageDB != null) {
                    Message.updateData(messageDB, data);
                    messageDB.setSyncState(1);
                }
            }
        });
        SyncEventBus.getInstance().post(MessageDB.class);
    }

    public void deleteMessage(final String messageId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageDB messageDB = Message.findById(realm, messageId);
                if (messageDB != null) {
                    messageDB.setDeleted(true);
                    messageDB.setSyncState(1);
                }
            }
        });
        SyncEventBus.getInstance().post(MessageDB.class);
    }

    /**
     * Puts a failed message (syncState 3) back in the send queue.
     */
    public void retrySending(final String messageId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageDB messageDB = Message.findById(realm, messageId);
                if (messageDB != null) {
                    messageDB.setSyncState(1);
                }
            }
        });
        SyncEventBus.getInstance().post(MessageDB.class);
    }

    /**
     * Called on each keystroke; tells the other members at most once per TYPE_ALERT_INTERVAL.
     */
    public void sendTypeAlert() {
        if (threadId == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (lastTypeAlertSent != 0 && now - lastTypeAlertSent < TYPE_ALERT_INTERVAL) {
            return;
        }
        lastTypeAlertSent = now;
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(TYPE_ALERT, threadId, null);
    }

    private void didReceiveTypeAlert(String tid, final String uid) {
        if (threadId == null || !threadId.equals(tid)) {
            return;
        }
        typingUsers.remove(uid);
        typingUsers.put(uid, SystemClock.uptimeMillis());
        postTypeAlert();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Long last = typingUsers.get(uid);
                if (last != null && SystemClock.uptimeMillis() - last >= TYPE_ALERT_DURATION) {
                    typingUsers.remove(uid);
                    postTypeAlert();
                }
            }
        }, TYPE_ALERT_DURATION);
    }

    /**
     * The name is that of whoever typed last.
     */
    private void postTypeAlert() {
        String name = null;
        for (String uid : typingUsers.keySet()) {
            UserDB userDB = User.findById(realm, uid);
            if (userDB != null) {
                name = new User(realm, userDB).shortName();
            }
        }
        typeAlertEventBus.post(new TypeAlertEvent(typingUsers.size(), name));
    }

    public static class TypeAlertEvent {
        public final int typeCount;
        public final String name;

        public TypeAlertEvent(int typeCount, String name) {
            this.typeCount = typeCount;
            this.name = name;
        }
    }

    public interface ThreadCreatedListener {
        void threadCreated(String threadId);
    }
}
