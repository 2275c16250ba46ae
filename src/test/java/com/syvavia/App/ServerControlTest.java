/*
 * Checks that what the server decides reaches a signed-in app: a required upgrade, a broadcast
 * alert, a suspension, a sign-out and a data reset. Each test signs ann in through a
 * ConnectionTest instance, opens a plain Activity when the check needs a resumed screen, and
 * changes the server's state. It then either forces a fresh connection with reconnect() or waits
 * for the effect. started() and screens() drain the application's queue of started-activity
 * intents, so every call uses up intents that later calls will not see. This is why tests call
 * screens(2) just to discard the screens that sign-in opened.
 */
package com.syvavia.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.EventBus.AuthState;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.RegisterLoginActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.GroupDB;
import com.syvavia.eko.R;
import com.syvavia.suspension.SuspendedUserActivity;
import com.syvavia.upgrade.ForceUpgradeActivity;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the server decides over a signed-in app: a required upgrade, a suspension, a sign-out and a
 * reset. The screen under the security screens is a plain Activity: any resumed screen of the app
 * serves, and Eko's checks don't look at which one it is.
 */
public class ServerControlTest extends ServedAppTest {
    /**
     * The account that every test signs in as and that suspend, logout and reset act on; its
     * password is repeated inline as "ann-pass".
     */
    private static final String ANN = "ann@acme.example";
    /**
     * Used only for its signIn helper.
     */
    private final ConnectionTest app = new ConnectionTest();

    /**
     * The server is reached from this static method, so its upgrade and alert settings are
     * class-wide state; clearing them once at the end keeps them from reaching the test classes
     * that run later.
     */
    @AfterClass
    public static void liftServerState() {
        server.upgradeOff();
        server.alert(null);
    }

    @Test
    public void aRequiredUpgradeCoversTheAppUntilItIsLifted() throws Exception {
        app.signIn(ANN, "ann-pass");
        Robolectric.buildActivity(Activity.class).setup();
        server.upgrade(true, "https://store.example/eko", "Please update Eko");
        // The new upgrade setting is only checked against the connect data of a fresh connection,
        // hence the reconnect.
        reconnect();

        // Building the screen from the intent the app itself started means it receives the message
        // and store link the app put into that intent.
        ActivityController<ForceUpgradeActivity> upgrade =
                Robolectric.buildActivity(ForceUpgradeActivity.class, started(ForceUpgradeActivity.class)).setup();
        assertEquals("Please update Eko", ((TextView) upgrade.get().findViewById(R.id.message)).getText().toString());
        // Tapping upgrade must launch an ACTION_VIEW intent on the store link exactly as the
        // server gave it.
        upgrade.get().findViewById(R.id.btn_upgrade).performClick();
        Intent store = shadowOf(upgrade.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/eko", store.getDataString());

        server.upgradeOff();
        reconnect();
        // After the upgrade is lifted and the app reconnects, the screen's own check on pause and
        // resume makes it finish.
        upgrade.pause().resume();
        assertTrue(upgrade.get().isFinishing());
    }

    @Test
    public void theServersAlertShowsOverTheScreen() throws Exception {
        app.signIn(ANN, "ann-pass");
        Robolectric.buildActivity(Activity.class).setup();
        server.alert("Maintenance tonight");
        reconnect();
        // Cleared right after the connection has received it, so no later connection in this class
        // shows the alert again.
        server.alert(null);

        ConnectionTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestDialog() != null;
            }
        });
        // The same latest-dialog lookup that the wait used; its message must be the server's text
        // unchanged.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Maintenance tonight", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aSuspensionShowsTheCountdownUntilTimeIsUp() throws Exception {
        app.signIn(ANN, "ann-pass");
        Robolectric.buildActivity(Activity.class).setup();
        // No reconnect here: the test only waits for the app to open the countdown screen.
        server.suspend(ANN, 10);

        ActivityController<SuspendedUserActivity> countdown =
                Robolectric.buildActivity(SuspendedUserActivity.class, started(SuspendedUserActivity.class)).setup();
        assertFalse(countdown.get().isFinishing());
        // Idling the main looper 11 seconds, one more than the 10 given to suspend, lets the
        // countdown run out, and the screen then finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(countdown.get().isFinishing());
    }

    @Test
    public void aServerSignOutLandsOnTheLoginScreen() throws Exception {
        app.signIn(ANN, "ann-pass");
        // Connect data without a user opened the login screen; signing in then opened home.
        assertEquals(Arrays.asList(RegisterLoginActivity.class.getName(), HomeActivity.class.getName()), screens(2));

        server.logout(ANN);
        // Waiting for the auth state to drop to none ensures the login screen's intent has been
        // queued before screens(1) reads it.
        signedOut();
        assertEquals(Arrays.asList(RegisterLoginActivity.class.getName()), screens(1));
        Realm realm = RealmLogger.getRealmInstance();
        // The signed-out account keeps no user in Realm.
        assertNull(Account.getAccount(realm).db.getUser());
        realm.close();
    }

    @Test
    public void aResetUnderHomesListWipesTheLocalData() throws Exception {
        app.signIn(ANN, "ann-pass");
        // Discards the login and home intents queued during sign-in, so that the later screens(1)
        // sees only the login screen the reset causes.
        screens(2);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        final ListView list = (ListView) home.get().findViewById(android.R.id.list);
        // The reset must hit a Home screen whose list already shows the server's groups.
        ConnectionTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        screens(2); // Home's first-run screens: the tutorial and the user agreement
        server.reset(ANN);
        reconnect();
        signedOut();
        // Home's list lays out again with the groups it holds until its Realm refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList(RegisterLoginActivity.class.getName()), screens(1));
        // Home holds its own Realm, so it is destroyed before the local data is checked from a new
        // instance.
        home.destroy();
        Realm realm = RealmLogger.getRealmInstance();
        assertNull(Account.getAccount(realm).db.getUser());
        // The reset leaves no groups in the local database.
        assertEquals(0, realm.where(GroupDB.class).findAll().size());
        realm.close();
    }

    /** Drops the stream and waits for the connect data of the next connection. */
    private static void reconnect() throws Exception {
        // Registered before the disconnect so that the connect event of the new connection cannot
        // fire before anyone is counting it.
        final ConnectionTest.Sessions sessions = new ConnectionTest.Sessions();
        SessionConnectedEventBus.getInstance().register(sessions);
        AppManager.getInstance().stream.disconnect();
        AppManager.getInstance().stream.connectToServer();
        ConnectionTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sessions.count.get() == 1;
            }
        });
        // Runs the main-thread work posted by the new connect data before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app's auth state to return to AuthStateNone.
     */
    private static void signedOut() throws Exception {
        ConnectionTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateNone;
            }
        });
    }

    /** Waits for the app to start that screen. */
    private static Intent started(final Class<?> screen) throws Exception {
        // A one-element array lets the anonymous Callable hand its match back out.
        final Intent[] found = new Intent[1];
        ConnectionTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll drains the whole queue; intents for other screens are discarded, and
                // of several matches the last one drained wins.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    // Implicit intents such as ACTION_VIEW carry no component, so they are skipped
                    // rather than dereferenced.
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for the app to start that many more screens; their names, oldest first. */
    private static List<String> screens(final int count) throws Exception {
        final List<String> names = new ArrayList<>();
        ConnectionTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> batch = new ArrayList<>();
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    // Inserting at index 0 reverses the order in which the queue yields intents,
                    // so that each batch reads oldest first as the contract above says. This code
                    // assumes every queued intent names a component.
                    batch.add(0, i.getComponent().getClassName());
                }
                names.addAll(batch);
                // Returns every name drained, which can be more than count if more screens
                // started.
                return names.size() >= count;
            }
        });
        return names;
    }
}
