package com.syvavia.App;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.SpiceService;
import com.syvavia.Receivers.ConnectionChangedReceiver;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.crypto.service.CryptoService;
import com.syvavia.crypto.service.KmsService;
import com.syvavia.uploader.service.UploadService;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Eko for tests: hosts point at a closed local port unless a test set them, Parse starts afresh, and the app's
 * SpiceServices are bindable (Robolectric binds nothing by itself); each service is created when
 * its SpiceManager connects.
 */
public class EkoTestApp extends Eko {
    @Override
    public void onCreate() {
        // A test that started the stand-in server has pointed eko.server at it already.
        if (System.getProperty("eko.server") == null) {
            System.setProperty("eko.server", "ws://127.0.0.1:9,http://127.0.0.1:9");
        }
        bindable(KmsService.class);
        bindable(CryptoService.class);
        bindable(UploadService.class);
        // No Google Play services here: Facebook's ad-id lookup finds nothing to bind.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        startOver();
        // Parse keeps its setup in statics across tests; Eko initializes it on every start.
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParsePlugins"), "reset");
        // Mixpanel 4.6.4 (MPConfig.getFlushInterval) writes flags &= FLAG_DEBUGGABLE into the app's
        // ApplicationInfo, which under Robolectric is the package manager's own record: the package
        // would then count as not installed and no activity could start.
        int flags = getApplicationInfo().flags;
        super.onCreate();
        getApplicationInfo().flags = flags;
    }

    /**
     * Each test boots a new Application: the app's singletons and buses, kept in statics, start
     * over with it (a stream an earlier test left connected is closed)
     */
    private static void startOver() {
        try {
            // and, as the test's files are new, so are the Realms; the connectivity receiver an
            // earlier Application registered is not this one's
            EkoHost.endProcess();
            if (Eko.get() != null) {
                // an earlier test's keys (KMS reads its IV through the Eko that is set)
                KMS.get().clearCache();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void bindable(final Class<? extends SpiceService> service) {
        // One binding for each service's intent (the plain setter would give every bind the last one).
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, service), new ComponentName(this, service),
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
        ReflectionHelpers.setStaticField(com.syvavia.Receivers.ConnectionChangedReceiver.class, "receiver", null);
        EkoHost.dropInstances("App.AppManager", "App.AccountManager",
                "Models.ModelSendQueue", "EventBus.StatusResponderEventBus", "EventBus.AuthStateEventBus", "EventBus.ConnectionStateEventBus",
                "EventBus.SessionConnectedEventBus", "EventBus.SocketConnectEventBus", "EventBus.SyncEventBus",
                "EventBus.NetworkDataChangedEventBus");
    }
}
