/*
 * Tests the Realm-backed model helpers by writing records and then reading back the rows they
 * leave. The first test signs in and loads a ThreadCollection for a group. It registers a listener
 * and waits until the server's pushed message shows up with its thread, group and users. The other
 * two tests open a separately named Realm and feed JSON straight into createOrUpdate inside
 * transactions they commit or cancel. Each test sets the realm and topics fields, and forgetApp
 * releases them afterwards.
 */
package com.syvavia.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.syvavia.App.EkoHost;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedTest;
import com.syvavia.Collections.ThreadCollection;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The Realm models stored through the app's own Models and Collections code, the server's records
 * coming from the stand-in server.
 */
public class RealmModelsTest extends ServedTest {
    private Realm realm;
    private ThreadCollection topics;

    @After
    public void forgetApp() throws Exception {
        // Only the first test builds a collection; in the others topics stays null and the cleanup
        // is skipped.
        if (topics != null) {
            topics.cleanUp();
        }
        // The collection is cleaned up first, while the Realm it was built on is still open, and
        // the host is forgotten last.
        realm.close();
        EkoHost.forget();
    }

    /**
     * A topic list kept as GroupActivity keeps it; Bob's message is pushed (enqueue) with its group,
     * thread and users, and ModelReceiveQueue stores them through Group, Thread and Message.
     */
    @Test
    public void pushedRecordsLandWithTheirUsersAndAThreadListSeesThem() throws Exception {
        EkoHost.boot();
        EkoHost.signIn("ann@acme.example", "ann-pass");
        realm = RealmLogger.getRealmInstance();
        topics = new ThreadCollection(realm);
        // Initial data is loaded before the listener is registered, so the listener only sees
        // updates that come after the load.
        topics.setupAndLoadInitialDataWithGroup("g-design");
        final Updates updates = new Updates();
        topics.itemsUpdated.register(updates);
        server.say("bob@acme.example", "t-launch", "Ship it");
        // The poll ends only when three things hold: the listener has run on the main looper, the
        // list has exactly one thread, and that thread's last message reads "Ship it".
        EkoHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count check keeps threadForIndex(0) from being asked of an empty list.
                Message last = topics.threadCount() == 1 ? new Thread(realm, topics.threadForIndex(0)).getLastMessage() : null;
                return updates.onMainThread && last != null && "Ship it".equals(last.db.getData());
            }
        });

        Thread topic = new Thread(realm, topics.threadForIndex(0));
        assertEquals("t-launch", topic.db.get_id());
        assertEquals("Bob", topic.getUser().db.getFirstname());
        assertEquals("Bob", topic.getLastMessage().getUser().db.getFirstname());
        // The group's last-thread link must point at the pushed thread, not just the thread at the
        // group.
        assertEquals("t-launch", new Group(realm, Group.findById(realm, "g-design")).getLastThread().db.get_id());
        assertEquals("g-design", topic.getGroup().db.get_id());

        // Bob's new message in a topic not stored here still lets the commendation pushed with it land.
        ModelReceiveQueue.consumeQueue(new JSONObject("{'message':{'m-x':{_id:'m-x',tid:'t-elsewhere',uid:'u-bob',type:'text',data:'Hi',isNew:true}},"
                + "'commendation':{'c-x':{_id:'c-x',toUserId:'u-ann'}}}"));
        // The message names a thread id with no stored thread, yet the commendation in the same
        // payload must still be written.
        assertNotNull(Commendation.findById(realm, "c-x"));
    }

    /** Its listener runs on the screen's (main) thread; the collection's own page posts from its writer. */
    public static class Updates {
        /**
         * Written from whatever thread delivers the event and read by the waiting poll, hence
         * volatile.
         */
        volatile boolean onMainThread;

        public void onEvent(Boolean changed) {
            // The |= keeps the flag true once any event came on the main looper, even if a later
            // event arrives on another thread.
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Test
    public void anUpsertByIdReplacesAndACancelledTransactionLeavesNoRow() throws Exception {
        EkoHost.boot();
        // A named file of its own, apart from the instance RealmLogger hands out.
        realm = Realm.getInstance(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).name("models-test.realm").build());
        realm.beginTransaction();
        String network = "{_id:'n1',name:'%s',appNavigationItems:[{name:'%s'}]}";
        Network.createOrUpdate(realm, new JSONObject(String.format(network, "Old", "home")));
        // Same _id twice: the second call replaces the name and the navigation list, leaving one
        // row named "New" with the single item "people", not two items.
        NetworkDB networkDB = Network.createOrUpdate(realm, new JSONObject(String.format(network, "New", "people"))).db;
        Commendation.createOrUpdate(realm, new JSONObject("{_id:'c1',toUserId:'u2',message:'a'}"));
        // Same _id "c1" twice leaves one commendation row.
        Commendation.createOrUpdate(realm, new JSONObject("{_id:'c1',toUserId:'u2',message:'b'}"));
        realm.commitTransaction();
        assertEquals(1, realm.where(NetworkDB.class).findAll().size());
        assertEquals("New", networkDB.getName());
        assertEquals("people", networkDB.getAppNavigationItems().get(0).getName());
        assertEquals(1, networkDB.getAppNavigationItems().size());
        assertEquals(1, realm.where(CommendationDB.class).findAll().size());

        realm.beginTransaction();
        Account.createAccountIfNeeded(realm);
        // The second call inside the same transaction finds the first row, so only one AccountDB
        // exists; cancelling then rolls it back and getAccount returns null.
        Account.createAccountIfNeeded(realm);
        assertEquals(1, realm.where(AccountDB.class).findAll().size());
        realm.cancelTransaction();
        assertNull(Account.getAccount(realm));
    }

    @Test
    public void theNodeFormsAdminKeyIsReadAndNoAccountHasNoCommendationTypes() throws Exception {
        EkoHost.boot();
        realm = Realm.getInstance(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).name("models-test.realm").build());
        realm.beginTransaction();
        UserDB admin = User.createOrUpdate(realm, new JSONObject("{_id:'u1',isNetworkAdmin:true}")).db;
        realm.commitTransaction();
        assertTrue(admin.isNetworkAdmin());
        // This Realm holds no account, and commendationTypes returns an empty result rather than
        // failing.
        assertTrue(Commendation.commendationTypes(realm).isEmpty());
    }
}
