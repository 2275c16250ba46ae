/*
 * Exercises sign-in, session restore, incoming and outgoing messages, and the socket's disconnect
 * paths end to end. Every test calls signIn or connect, which set the device id, connect the app's
 * JSONStream to the served server and wait for a signed-out or signed-in state. Each test then
 * acts through AppManager and AccountManager and polls with waitFor until the Realm or the auth
 * state shows the expected result. Several tests use ReflectionHelpers to reach the stream's and
 * the socket's private fields, so they can steer timing.
 */
package com.syvavia.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.syvavia.EventBus.AuthState;
import com.syvavia.EventBus.NetworkDataChangedEventBus;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.EventBus.SyncEventBus;
import com.syvavia.Models.Account;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Stream.JSONSocket;
import com.syvavia.Stream.JSONStream;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.Utils.CallbackWithError;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Signing in and the stream's queues, through AppManager, AccountManager and the two model queues
 * against the stand-in server. The Application is ConnectionTestApp until Eko.onCreate runs whole
 * under Robolectric.
 */
public class ConnectionTest extends ServedAppTest {
    /**
     * Filled by signIn's callback with the success flag as "true" or "false" and the error text.
     * Both stay null until the callback runs, which is what signIn's wait checks for.
     */
    private final String[] reply = new String[2];

    @Test
    public void signInWithEmailAndPasswordStoresTheAccount() throws Exception {
        signIn("ann@acme.example", "ann-pass");

        assertEquals("true", reply[0]);
        Realm realm = RealmLogger.getRealmInstance();
        assertEquals("ann@acme.example", Account.getAccount(realm).db.getUser().getEmail());
        assertEquals("Acme", Account.getAccount(realm).db.getNetwork().getName());
        realm.close();
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        signIn("ann@acme.example", "nope");

        assertEquals("false", reply[0]);
        assertEquals("Incorrect email or password", reply[1]);
        // A refused sign-in must leave the app signed out, not partly signed in.
        assertEquals(AuthState.AuthStateNone, AppManager.getInstance().getAuthState());
    }

    @Test
    public void theStoredSessionCookieSignsInAgainAfterARestart() throws Exception {
        signIn("ann@acme.example", "ann-pass");
        String sessionId = AppManager.getInstance().getSessionId();
        Context context = RuntimeEnvironment.getApplication();
        // Closing the stream and dropping the AppManager singleton leaves only what was persisted,
        // as after a process restart.
        AppManager.getInstance().stream.disconnect();
        EkoHost.dropInstances("App.AppManager");

        // A new AppManager reads the session from the preferences and hands it to the stream.
        AppManager.initialize(context);
        final Sessions sessions = new Sessions();
        SessionConnectedEventBus.getInstance().register(sessions);
        AppManager.getInstance().stream.connectToServer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sessions.count.get() == 1;
            }
        });
        // No sign-in call is made after the restart, so the matching id and the authenticated
        // state can only come from the stored session.
        assertEquals(sessionId, AppManager.getInstance().getSessionId());
        assertEquals(AuthState.AuthStateAuthenticated, AppManager.getInstance().getAuthState());
    }

    @Test
    public void aMessageFromAnotherDeviceArrivesThroughEnqueue() throws Exception {
        signIn("ann@acme.example", "ann-pass");

        // The server records a message from another user in thread t-design and returns its id,
        // which is then polled for in the local Realm.
        final String id = server.say("bob@acme.example", "t-design", "From Bob's phone");

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message(id) != null;
            }
        });
        MessageDB db = message(id);
        assertEquals("t-design", db.getTid());
        // The stored data is in encrypted form; KMS decrypts it with the message id to give back
        // the text that was sent.
        assertEquals("From Bob's phone", KMS.get().decrypt(id, db.getData()));
    }

    @Test
    public void theSendQueueSendsAWaitingMessageOrMarksItFailed() throws Exception {
        signIn("ann@acme.example", "ann-pass");
        // Two waiting messages: one for a thread the server knows, and one for t-gone, which the
        // server is expected to refuse.
        queue("m-ok", "t-design");
        queue("m-bad", "t-gone");

        // The pass runs while a screen holds the main thread's Realm open, as in the app.
        Realm screen = RealmLogger.getRealmInstance();
        // Posting the MessageDB class on SyncEventBus starts a pass of the send queue.
        SyncEventBus.getInstance().post(MessageDB.class);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // m-ok must reach 0 and m-bad must reach 3, the sent and failed states that the
                // test's name refers to.
                return message("m-ok").getSyncState() == 0 && message("m-bad").getSyncState() == 3;
            }
        });
        screen.close();
    }

    @Test
    public void aDisconnectAsTheSignInReplyIsHandedOnLeavesTheReplyAsItsOneAnswer() throws Exception {
        final JSONStream stream = AppManager.getInstance().stream;
        // The stream's pending RPC callbacks, keyed by call id; the test reads this map to find
        // the sign-in's callback.
        final Map<Integer, JSONStream.StreamRunnable> pending = ReflectionHelpers.getField(stream, "rpcCallbacks");
        // Holds the sign-in callback once it is known. While it is null, compareAndSet can't
        // match, so connect's replies pass untouched. Clearing it on the first match injects the
        // disconnect only once.
        final AtomicReference<Runnable> login = new AtomicReference<Runnable>();
        // The socket reports a disconnect just as the reply to the sign-in goes to the main thread.
        ReflectionHelpers.setField(stream, "handler", new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(android.os.Message message, long uptimeMillis) {
                if (message.getCallback() != null && login.compareAndSet(message.getCallback(), null)) {
                    // Called before the callback is queued, so the disconnect happens while the
                    // reply is on its way to the main thread.
                    stream.didDisconnect();
                }
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        });
        connect();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Once every call made during connect is answered, the only entry left later is
                // the sign-in's.
                return pending.isEmpty();
            }
        });
        final List<String> answers = new CopyOnWriteArrayList<String>();
        // The server answers no call while the test holds it, so the sign-in is the one call pending.
        synchronized (server) {
            AccountManager.getInstance().loginWithUsernameAndPassword("ann@acme.example", "ann-pass", "", new CallbackWithError() {
                @Override
                public void run(boolean success, String error) {
                    answers.add(success + " " + error);
                }
            });
            // Set while the server is still held, so the callback is known before its reply can
            // arrive.
            login.set(pending.values().iterator().next());
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        // Runs anything the disconnect queued on the main thread, so a second, failing answer
        // would show up in the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer: a success with a null error, which string concatenation turns into
        // "null".
        assertEquals(Arrays.asList("true null"), answers);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateAuthenticated;
            }
        });
    }

    @Test
    public void aDisconnectAfterTheLinkDroppedCancelsTheReconnect() throws Exception {
        connect();
        JSONSocket socket = ReflectionHelpers.getField(AppManager.getInstance().stream, "socket");
        WebSocketClient link = ReflectionHelpers.getField(socket, "client");
        // The link drops, which schedules a reconnect 2 s later; then the app goes to the background.
        link.getConnection().closeConnection(1006, "dropped");
        AppManager.getInstance().stream.disconnect();
        // This is twice the 2 s reconnect delay, so a reconnect that was not cancelled would have
        // run by now. The assertion takes an unchanged client to mean that none ran.
        Thread.sleep(4000);
        assertSame(link, ReflectionHelpers.getField(socket, "client"));
    }

    @Test
    public void aDisconnectWhileTheLibraryReportsTheLinkDroppedEnds() throws Exception {
        connect();
        final JSONSocket socket = ReflectionHelpers.getField(AppManager.getInstance().stream, "socket");
        final WebSocketClient link = ReflectionHelpers.getField(socket, "client");
        // Released once the library thread holds the connection's lock, so leaving starts only
        // after that.
        final CountDownLatch held = new CountDownLatch(1);
        final Thread leaving = new Thread(new Runnable() {
            public void run() {
                socket.disconnect();
            }
        });
        // The library reports a dropped link holding its connection's lock, as the app goes to
        // the background and closes that connection.
        Thread library = new Thread(new Runnable() {
            public void run() {
                synchronized (link.getConnection()) {
                    held.countDown();
                    while (leaving.getState() != Thread.State.BLOCKED) Thread.yield();
                    // Reached only once leaving is blocked on a monitor, so onClose runs while
                    // disconnect is waiting for a lock, which is the interleaving under test.
                    link.onClose(1006, "dropped", true);
                }
            }
        });
        // Daemon threads, so a deadlock still in place after the joins can't keep the test JVM
        // alive.
        library.setDaemon(true);
        leaving.setDaemon(true);
        library.start();
        held.await();
        leaving.start();
        library.join(5000);
        leaving.join(5000);
        // Both threads must finish within their 5 s joins; a thread still alive means the two
        // calls deadlocked.
        assertFalse(library.isAlive() || leaving.isAlive());
    }

    @Test
    public void newTabsForTheSameNetworkAreAnnounced() throws Exception {
        signIn("ann@acme.example", "ann-pass");
        TabChanges changes = new TabChanges();
        NetworkDataChangedEventBus.getInstance().register(changes);
        Realm realm = RealmLogger.getRealmInstance();
        realm.beginTransaction();
        // The same network id as the signed-in account, with two navigation items.
        AccountManager.getInstance().setNetwork(realm, new JSONObject("{_id:'n-acme',appNavigationItems:[{name:'home'},{name:'people'}]}"));
        realm.commitTransaction();
        realm.close();
        // Checked without waiting, so the event must be posted on this thread during setNetwork or
        // the commit. Exactly one event is expected.
        assertEquals(1, changes.count.get());
    }

    /**
     * Counts the AppNavItemsChangedEvents that EventBus delivers to this public onEvent method.
     */
    public static class TabChanges {
        final AtomicInteger count = new AtomicInteger();

        public void onEvent(NetworkDataChangedEventBus.AppNavItemsChangedEvent e) {
            count.incrementAndGet();
        }
    }

    /**
     * Counts SessionConnectedEvents; the counter is atomic because waitFor reads it while the
     * event may be posted from another thread.
     */
    public static class Sessions {
        final AtomicInteger count = new AtomicInteger();

        public void onEvent(SessionConnectedEventBus.SessionConnectedEvent e) {
            count.incrementAndGet();
        }
    }

    void signIn(String email, String password) throws Exception {
        connect();
        AccountManager.getInstance().loginWithUsernameAndPassword(email, password, "", new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                reply[0] = String.valueOf(success);
                reply[1] = error;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Returns at once on a refusal. On success it also waits until the auth state
                // reads authenticated, so callers start signed in.
                return reply[0] != null && ("false".equals(reply[0])
                        || AppManager.getInstance().getAuthState() == AuthState.AuthStateAuthenticated);
            }
        });
    }

    /** Connects as a signed-out device and waits for the connect data. */
    private static void connect() throws Exception {
        // A device has an ANDROID_ID (AppManager hands it to Parse); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppManager.getInstance().stream.connectToServer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateNone;
            }
        });
    }

    /** A text message waiting to be sent (syncState 1), as the thread screen leaves it. */
    private void queue(final String id, final String tid) throws Exception {
        final JSONObject json = new JSONObject().put("_id", id).put("tid", tid).put("gid", "g-design")
                .put("uid", "u-ann").put("type", "text").put("data", "Sent from here");
        Realm realm = RealmLogger.getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Set inside the same transaction, so the message is never committed without its
                // waiting state.
                Message.createOrUpdate(realm, json).db.setSyncState(1);
            }
        });
        realm.close();
    }

    private static MessageDB message(String id) {
        Realm realm = RealmLogger.getRealmInstance();
        // Null when no message with that id is stored; each call opens its own Realm, so every
        // poll sees the latest commits.
        MessageDB db = realm.where(MessageDB.class).equalTo("_id", id).findFirst();
        realm.close();
        return db;
    }
}
