package com.syvavia.App;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import com.octo.android.robospice.SpiceService;
import com.parse.Parse;
import com.syvavia.Receivers.ConnectionChangedReceiver;
import com.syvavia.crypto.service.KmsService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
    /** Starts a stand-in server and points eko.server at it, for the next Application. */
    public static StubServer serve() {
        StubServer server = StubServer.start(0, 0, new File("stubs/server/data.json"));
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

    /** Also before a test class's first test: an earlier class may have left its app's statics. */
    @SuppressWarnings("unchecked")
    public static void endProcess() throws Exception {
        Field manager = AppManager.class.getDeclaredField("_instance");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            ((AppManager) manager.get(null)).stream.disconnect();
        }
        for (String name : new String[]{"App.AppManager", "App.AccountManager", "App.Analytics", "Models.ModelSendQueue",
                "EventBus.AuthStateEventBus", "EventBus.ConnectionStateEventBus", "EventBus.SessionConnectedEventBus",
                "EventBus.SocketConnectEventBus", "EventBus.SyncEventBus", "EventBus.NetworkDataChangedEventBus"}) {
            Field f = Class.forName("com.syvavia." + name).getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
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

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
