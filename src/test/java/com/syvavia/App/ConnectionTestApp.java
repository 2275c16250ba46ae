package com.syvavia.App;

import com.parse.Parse;
import com.syvavia.Models.ModelReceiveQueue;
import com.syvavia.Models.ModelSendQueue;
import com.syvavia.crypto.kms.KMS;

import java.lang.reflect.Field;

/**
 * The steps of Eko.onCreate that the connection rests on. Eko itself doesn't boot under
 * Robolectric yet: Fresco 0.8.1 needs com.android.internal.util.Predicate, and Parse.initialize
 * refuses a second Application in the same process.
 */
public class ConnectionTestApp extends Eko {
    @Override
    public void onCreate() {
        try {
            Field instance = Eko.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, this);
            Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        } catch (IllegalStateException e) {
            // Parse is set up once per process.
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        applicationContext = this;
        KMS.initialize(this);
        AppManager.initialize(this);
        ModelSendQueue.getInstance().setupQueue();
        ModelReceiveQueue.setupStreamHandler();
    }
}
