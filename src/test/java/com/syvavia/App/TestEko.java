package com.syvavia.App;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.octo.android.robospice.SpiceService;
import com.syvavia.crypto.service.CryptoService;
import com.syvavia.crypto.service.KmsService;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Eko for tests: hosts point at a closed local port, Parse starts afresh, and the app's
 * SpiceServices are bindable (Robolectric binds nothing by itself); each service is created when
 * its SpiceManager connects.
 */
public class TestEko extends Eko {
    @Override
    public void onCreate() {
        System.setProperty("eko.server", "ws://127.0.0.1:9,http://127.0.0.1:9");
        bindable(KmsService.class);
        bindable(CryptoService.class);
        // Parse keeps its setup in statics across tests; Eko initializes it on every start.
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParsePlugins"), "reset");
        super.onCreate();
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
     * singletons (com.syvavia.<name>._instance). Analytics stays: a second FacebookSdk.sdkInitialize
 * leaves Robolectric's package manager without the app's package.
     */
    public static void stop() throws Exception {
        AppManager.getInstance().stream.disconnect();
        Realm realm = RealmLogger.getRealmInstance();
        while (!realm.isClosed()) {
            realm.close();
        }
        for (String name : new String[] {"App.AppManager", "App.AccountManager",
                "Models.ModelSendQueue", "EventBus.AuthStateEventBus", "EventBus.ConnectionStateEventBus",
                "EventBus.SessionConnectedEventBus", "EventBus.SocketConnectEventBus", "EventBus.SyncEventBus",
                "EventBus.NetworkDataChangedEventBus"}) {
            ReflectionHelpers.setStaticField(Class.forName("com.syvavia." + name), "_instance", null);
        }
    }
}
