/*
 * Starts Eko the way Android does and checks where launching leads. The launcher sends a
 * signed-out user to RegisterLoginActivity, and signing in through AccountManager sends them on to
 * HomeActivity. Each step reads the next started intent from the application's shadow and builds
 * that activity itself, destroying the one before. After each test the app is forgotten and the
 * server replaced, so every test starts signed out.
 */
package com.syvavia.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvavia.App.AccountManager;
import com.syvavia.App.EkoHost;
import com.syvavia.App.ServedTest;
import com.syvavia.EventBus.ConnectionState;
import com.syvavia.EventBus.ConnectionStateEventBus;
import com.syvavia.Login.RegisterLoginActivity;
import com.syvavia.crypto.PinLock;
import com.syvavia.crypto.PinLockVerifyActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Eko started the way Android starts it: the manifest's Application, then its launcher activity,
 * against the stand-in server.
 */
public class StartTest extends ServedTest {
    /**
     * The next test is a new process, signed out, with a new server. The app disconnects first:
     * a server closing the socket while JSONSocket.disconnect closes it deadlocks the two.
     */
    @After
    public void forgetApp() throws Exception {
        // Comes before the server stops, for the reason the method's comment gives.
        EkoHost.forget();
        server.stop();
        // Stored in the inherited field, so the next test's boot reaches the new server.
        server = EkoHost.serve();
    }

    @Test
    public void startSignedOutShowsTheLoginScreen() throws Exception {
        EkoHost.boot();
        launch();

        // Waits until the launcher has started the next screen, which happens only after the
        // server has answered.
        Intent next = nextStarted();
        assertEquals(RegisterLoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(RegisterLoginActivity.class, next).setup().get().findViewById(R.id.loginButton));
    }

    @Test
    public void startSignedInShowsHomeWithTheNetworksTabs() throws Exception {
        HomeActivity home = signInToHome().get();

        // Titles in strip order, compared as the list's string form.
        assertEquals("[Home, Network, People, Announcements, Broadcast, Settings]", tabs(home).toString());
        // Each tab opens its screen.
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Selects each page, then idles so the pager has created that page's fragment and its
            // view.
            pager.setCurrentItem(i);
            shadowOf(home.getMainLooper()).idle();
            assertNotNull(home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView());
        }
    }

    @Test
    public void goingToTheBackgroundAndBackRunsEkosHooks() throws Exception {
        ActivityController<HomeActivity> home = signInToHome();
        States states = new States();
        // States gets each ConnectionState posted on the bus through its onEvent.
        ConnectionStateEventBus.getInstance().register(states);

        // Pausing and stopping sends the app to the background, which must post Disconnected.
        home.pause().stop();
        seen(states.seen, ConnectionState.Disconnected);
        // With a PIN key stored, coming back must ask for the PIN.
        PinLock.keyStore(home.get()).set("a stored PIN key");

        // Start and resume bring the app back, which must start PIN verification and reconnect.
        home.start().resume();
        assertEquals(PinLockVerifyActivity.class.getName(), nextStarted().getComponent().getClassName());
        seen(states.seen, ConnectionState.Connected);
    }

    public static class States {
        /**
         * A copy-on-write list lets events be added while the test thread polls and removes them.
         */
        final List<ConnectionState> seen = new CopyOnWriteArrayList<>();

        public void onEvent(ConnectionState state) {
            seen.add(state);
        }
    }

    /**
     * Starts signed out, signs in on the login screen as it does, and opens the Home screen it is
     * sent to. Each screen the app starts with NEW_TASK|CLEAR_TASK or CLEAR_TOP closes the one before.
     */
    private ActivityController<HomeActivity> signInToHome() throws Exception {
        EkoHost.boot();
        ActivityController<? extends Activity> launcher = launch();
        ActivityController<RegisterLoginActivity> login = Robolectric.buildActivity(RegisterLoginActivity.class, nextStarted()).setup();
        // The launcher is destroyed once the login screen stands, as the new-task start would
        // close it.
        launcher.pause().stop().destroy();
        // A one-element array so the callback can hand back success and error.
        final String[] reply = new String[1];
        AccountManager.getInstance().loginWithUsernameAndPassword("ann@acme.example", "ann-pass", "", new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                reply[0] = success + " " + error;
            }
        });
        // Waits for the Home intent; by then the login callback has already run, so reply is set.
        Intent intent = nextStarted();
        // Success true and a null error concatenated.
        assertEquals("true null", reply[0]);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        login.pause().stop().destroy();
        // The first run's tutorial and user agreement.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return home;
    }

    private static ActivityController<? extends Activity> launch() throws Exception {
        // The package manager resolves the manifest's launcher activity; its class is loaded by
        // name.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
    }

    private static Intent nextStarted() throws Exception {
        // Peeks without taking, then takes the intent once one is there.
        EkoHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void seen(final List<ConnectionState> states, final ConnectionState state) throws Exception {
        EkoHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // remove takes away one matching event and returns true, so each call uses one
                // event and the other states stay listed.
                return states.remove(state);
            }
        });
    }

    static List<String> tabs(Activity activity) {
        // The tab strip's first child holds one TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
