package com.syvavia.App;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import com.octo.android.robospice.SpiceService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.Parse;
import com.syvavia.EventBus.AuthState;
import com.syvavia.Receivers.ConnectionChangedReceiver;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.crypto.service.KmsService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Robolectric as Eko's host: the manifest's Application (Eko) boots whole, then three things a device
 * does and Robolectric doesn't are put right. Mixpanel 4.6.4's MPConfig.getFlushInterval writes
 * `flags &= FLAG_DEBUGGABLE` into the app's ApplicationInfo, which Robolectric's package manager
 * shares, so FLAG_INSTALLED is gone and no activity resolves. Robolectric answers every bindService
 * with a null binder: a device has no Google Play services here (the Facebook SDK binds its
 * advertising-id service when an activity resumes), and runs Eko's own KmsService, whose binder
 * RoboSpice's SpiceManager takes (it threw on the null one during Eko.onCreate).
 */
public class EkoHost {
    /** The app's singletons and buses, which outlive an Application in the sandbox. */
    static final String[] SINGLETONS = {"App.AppManager", "App.AccountManager", "App.Analytics", "Models.ModelSendQueue",
            "EventBus.AuthStateEventBus", "EventBus.ConnectionStateEventBus", "EventBus.SessionConnectedEventBus",
            "EventBus.SocketConnectEventBus", "EventBus.SyncEventBus", "EventBus.NetworkDataChangedEventBus"};

    /** Starts a stand-in server and points eko.server at it, for the next Application. */
    public static StubServer serve() {
        return serve(new File("stubs/server/data.json"));
    }

    /** The seed, for a test class to add to and serve. */
    public static JsonObject seed() throws IOException {
        return new JsonParser().parse(new FileReader("stubs/server/data.json")).getAsJsonObject();
    }

    public static StubServer serve(JsonObject data) throws IOException {
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return serve(file);
    }

    private static StubServer serve(File data) {
        StubServer server = StubServer.start(0, 0, data);
        System.setProperty("eko.server", server.setting());
        return server;
    }

    public static Eko boot() throws Exception {
        final Eko app = (Eko) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A device has an ANDROID_ID (AppManager hands it to Parse); Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        // KmsService's SpiceManager bound on its own thread during Eko.onCreate: its null binder is
        // dropped, and it binds again to the running service.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(app).getBoundServiceConnections().isEmpty();
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException nullBinder) {
            // SpiceServiceConnection.onServiceConnected(null)
        }
        Intent intent = new Intent(app, KmsService.class);
        SpiceService kms = Robolectric.buildService(KmsService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, KmsService.class), kms.onBind(intent));
        app.getKmsSpiceManager().shouldStop();
        app.getKmsSpiceManager().start(app);
        return app;
    }

    /**
     * After each test, as if the process ended: Robolectric boots a new Application for the next
     * one, while the app's statics (singletons, the connection receiver, the Realm stand-in's stores,
     * Parse) live on in the sandbox.
     */
    public static void forget() throws Exception {
        AppManager.getInstance().stream.disconnect();
        Eko.get().getKmsSpiceManager().shouldStop();
        shadowOf(Looper.getMainLooper()).idle();
        endProcess();
    }

    /** Drops com.syvavia.<name>._instance. */
    public static void dropInstances(String... names) throws Exception {
        for (String name : names) {
            Field f = Class.forName("com.syvavia." + name).getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Also before a test class's first test: an earlier class may have left its app's statics. */
    @SuppressWarnings("unchecked")
    public static void endProcess() throws Exception {
        Field manager = AppManager.class.getDeclaredField("_instance");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            ((AppManager) manager.get(null)).stream.disconnect();
        }
        dropInstances(SINGLETONS);
        Field receiver = ConnectionChangedReceiver.class.getDeclaredField("receiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        Field stores = Class.forName("io.realm.RealmStore").getDeclaredField("STORES");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
        Field threadInstances = Class.forName("io.realm.Realm").getDeclaredField("THREAD_INSTANCES");
        threadInstances.setAccessible(true);
        ((ThreadLocal<Map<?, ?>>) threadInstances.get(null)).get().clear();
        // Its eventually queue never started listening under Robolectric, so destroy skips it.
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** Signs in through AccountManager, as the login screen does, once the stream is up. */
    public static void signIn(String email, String password) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppManager.getInstance().stream.connectToServer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateNone;
            }
        });
        final String[] failed = new String[1];
        AccountManager.getInstance().loginWithUsernameAndPassword(email, password, "", new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                failed[0] = success ? null : "sign-in refused: " + error;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                assertNull(failed[0], failed[0]);
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateAuthenticated;
            }
        });
    }

    /** Waits until the stream has answered every call it sent, then runs what the answers posted. */
    public static void waitForAnswers() throws Exception {
        final Map<?, ?> pending = ReflectionHelpers.getField(AppManager.getInstance().stream, "rpcCallbacks");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pending.isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
