package com.syvavia.App;

import com.syvavia.Receivers.ConnectionChangedReceiver;

import java.util.concurrent.Callable;

import io.realm.Realm;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Eko's steps (ConnectionTestApp) against the class's stand-in server; each test boots a new
 * Application, so what the app keeps in statics ends with the test.
 */
@Config(application = ConnectionTestApp.class)
public abstract class ServedAppTest extends ServedTest {
    /** The stream, the screens' Realm, the connection receiver, the singletons and buses. */
    @After
    public void resetApp() throws Exception {
        AppManager.getInstance().stream.disconnect();
        Realm realm = RealmLogger.getRealmInstance();
        while (!realm.isClosed()) {
            realm.close();
        }
        ReflectionHelpers.setStaticField(ConnectionChangedReceiver.class, "receiver", null);
        EkoHost.dropInstances(EkoHost.SINGLETONS);
        EkoHost.dropInstances("EventBus.StatusResponderEventBus");
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        EkoHost.waitFor(condition);
    }
}
