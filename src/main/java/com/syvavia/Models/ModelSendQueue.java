/*
 * Sends locally changed messages and threads to the server, using each row's integer syncState as
 * the queue marker. The single instance is created on first access, registered on two event buses,
 * and runs a pass at once, and every later event runs another pass. A pass checks pending media
 * uploads, then in one transaction moves every waiting row to sending and collects it. Only after
 * that transaction and the close does it call sync on each collected row. setupQueue returns rows
 * stuck in sending to waiting so that a later pass picks them up.
 */
package com.syvavia.Models;

import com.syvavia.App.Eko;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.EventBus.SyncEventBus;
import com.syvavia.uploader.mediaupload.PendingUpload;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class ModelSendQueue {

    private static ModelSendQueue _instance;

    /**
     * Registration and the first pass happen only on the call that creates the instance; later
     * calls just return it.
     */
    public static ModelSendQueue getInstance() {
        if (_instance == null) {
            _instance = new ModelSendQueue();
            SyncEventBus.getInstance().register(_instance);
            SessionConnectedEventBus.getInstance().register(_instance);
            _instance.execActions();
        }
        return _instance;
    }

    /**
     * Without this reset a row left at 2 would never be sent again, because execActions selects
     * only rows at 1.
     */
    public void setupQueue() {
        Realm realm = RealmLogger.getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Items left in the sending state (2) are put back to waiting (1)
                RealmResults<MessageDB> messages = realm.where(MessageDB.class).equalTo("syncState", 2).findAll();
                for(int i = 0; i < messages.size(); i++) {
                    MessageDB message = messages.get(i);
                    message.setSyncState(1);
                }

                RealmResults<ThreadDB> threads = realm.where(ThreadDB.class).equalTo("syncState", 2).findAll();
                for(int i = 0; i < threads.size(); i++) {
                    ThreadDB thread = threads.get(i);
                    thread.setSyncState(1);
                }
            }
        });
        RealmLogger.closeRealm(realm);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Class type) {
        execActions();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent event) {
        execActions();
    }

    /**
     * Rows are set to 2 in the same transaction that selects them, so a pass started later does
     * not pick them again while their sync is in flight.
     */
    private void execActions() {
        PendingUpload.checkUploadQueue(Eko.applicationContext);
        PendingUpload.setMediaState();

        // These are final so the anonymous transaction can fill them; they carry the selected rows
        // out of the transaction.
        final ArrayList<MessageDB> messagesToSync = new ArrayList<>();
        final ArrayList<ThreadDB> threadsToSync = new ArrayList<>();

        final Realm realm = RealmLogger.getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Waiting items (1) are marked as sending (2) and collected
                RealmResults<MessageDB> messages = realm.where(MessageDB.class).equalTo("syncState", 1).findAll();
                if (messages.size() > 0) {
                    for (int i = 0; i < messages.size(); i++) {
                        Message message = new Message(realm, messages.get(i));
                        message.db.setSyncState(2);
                        messagesToSync.add(message.db);
                    }
                }

                RealmResults<ThreadDB> threads = realm.where(ThreadDB.class).equalTo("syncState", 1).findAll();
                if (threads.size() > 0) {
                    for (int i = 0; i < threads.size(); i++) {
                        Thread thread = new Thread(realm, threads.get(i));
                        thread.db.setSyncState(2);
                        threadsToSync.add(thread.db);
                    }
                }
            }
        });
        RealmLogger.closeRealm(realm);

        // Syncing runs after the transaction has committed; Thread.sync opens its own transactions
        // when the server answers.
        if (messagesToSync.size() > 0) {
            for (int i = 0; i < messagesToSync.size(); i++) {
                Message message = new Message(realm, messagesToSync.get(i));
                message.sync(null);
            }
        }

        if (threadsToSync.size() > 0) {
            for (int i = 0; i < threadsToSync.size(); i++) {
                Thread thread = new Thread(realm, threadsToSync.get(i));
                thread.sync(null);
            }
        }
    }

}
