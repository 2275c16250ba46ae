package com.syvavia.App;

import android.content.pm.ApplicationInfo;

import com.parse.Parse;
import com.syvavia.Receivers.ConnectionChangedReceiver;
import com.syvavia.EventBus.StatusResponderEventBus;
import com.syvavia.Models.ModelReceiveQueue;
import com.syvavia.Models.ModelSendQueue;
import com.syvavia.crypto.kms.KMS;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Shadows;

/**
 * The steps of Eko.onCreate, Eko's own private ones included. Eko.onCreate itself doesn't run
 * under Robolectric: Parse.initialize refuses a second Application in the same process.
 */
public class ConnectionTestApp extends Eko {
    @Override
    public void onCreate() {
        try {
            Field instance = Eko.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, this);
            // The connection receiver an earlier test's Application registered went with it.
            Field receiver = ConnectionChangedReceiver.class.getDeclaredField("receiver");
            receiver.setAccessible(true);
            receiver.set(null, null);
            Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        } catch (IllegalStateException e) {
            // Parse is set up once per process.
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        applicationContext = this;
        // No Google Play services here: Facebook's ad-id lookup must find none rather than a null binder.
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        KMS.initialize(this);
        Analytics.initialize(this);
        AppManager.initialize(this);
        StatusResponderEventBus.getInstance().register(this);
        ModelSendQueue.getInstance().setupQueue();
        ModelReceiveQueue.setupStreamHandler();
        try {
            for (String step : new String[] {"initFresco", "registerActivityCallbacks"}) {
                Method method = Eko.class.getDeclaredMethod(step);
                method.setAccessible(true);
                method.invoke(this);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A copy: Mixpanel's getFlushInterval writes the flags it tests (flags &= FLAG_DEBUGGABLE),
     * and Robolectric's package manager shares this object, so the app would read as uninstalled.
     */
    @Override
    public ApplicationInfo getApplicationInfo() {
        return new ApplicationInfo(super.getApplicationInfo());
    }
}
