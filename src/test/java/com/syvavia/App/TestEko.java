package com.syvavia.App;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.octo.android.robospice.SpiceService;
import com.syvavia.Receivers.ConnectionChangedReceiver;
import com.syvavia.crypto.service.CryptoService;
import com.syvavia.crypto.service.KmsService;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Eko for tests: hosts point at a closed local port unless set, Parse starts afresh, and the app's
 * SpiceServices are bindable (Robolectric binds nothing by itself); each service is created when
 * its SpiceManager connects.
 */
public class TestEko extends Eko {
    @Override
    public void onCreate() {
        // A test class that starts the stand-in server has set its hosts already.
        if (System.getProperty("eko.server") == null) System.setProperty("eko.server", "ws://127.0.0.1:9,http://127.0.0.1:9");
        bindable(KmsService.class);
        bindable(CryptoService.class);
        // Parse keeps its setup in statics across tests; Eko initializes it on every start.
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParsePlugins"), "reset");
        // Mixpanel 4.6.4 (MPConfig.getFlushInterval, first start in the JVM) does flags &= FLAG_DEBUGGABLE on the
        // app's ApplicationInfo, which Robolectric's package manager shares: the package would read as not installed.
        int flags = getApplicationInfo().flags;
        super.onCreate();
        getApplicationInfo().flags = flags;
    }

    private void bindable(final Class<? extends SpiceService> service) {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, service),
                new SpiceService.SpiceServiceBinder(null) {
                    private SpiceService created;

                    @Override
                    public SpiceService getSpiceService() {
                        if (created == null) {
                            created = Robolectric.buildService(service).create().get();
                        }
                        return created;
                    }
                });
    }

    /**
     * Ends what would outlive this Application into the next test's: the stream, the Realm that
     * Eko.checkSecurity leaves open on the main thread when there is no account, and the app's
     * singletons (com.syvavia.<name>._instance), the connectivity receiver registered on it. Analytics stays.
     */
    public static void stop() throws Exception {
        AppManager.getInstance().stream.disconnect();
        ConnectionChangedReceiver.unregister(RuntimeEnvironment.getApplication());
        Realm realm = RealmLogger.getRealmInstance();
        while (!realm.isClosed()) {
            realm.close();
        }
        for (String name : new String[] {"App.AppManager", "App.AccountManager",
                "Models.ModelSendQueue", "EventBus.AuthStateEventBus", "EventBus.ConnectionStateEventBus",
                "EventBus.SessionConnectedEventBus", "EventBus.SocketConnectEventBus", "EventBus.SyncEventBus",
                "EventBus.NetworkDataChangedEventBus", "EventBus.StatusResponderEventBus"}) {
            ReflectionHelpers.setStaticField(Class.forName("com.syvavia." + name), "_instance", null);
        }
    }
}
