package com.syvavia.People;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.parse.Parse;
import com.syvavia.App.Analytics;
import com.syvavia.App.AppManager;
import com.syvavia.App.Eko;
import com.syvavia.Models.ModelReceiveQueue;
import com.syvavia.Models.ModelSendQueue;
import com.syvavia.crypto.kms.KMS;

import java.lang.reflect.Field;

import org.robolectric.Shadows;

/**
 * The steps of Eko.onCreate the People and search screens rest on (as issue 4's ConnectionTestApp,
 * plus Analytics and Fresco for the screens), until Eko.onCreate runs whole under Robolectric.
 */
public class PeopleTestApp extends Eko {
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
        initAnalytics();
        AppManager.initialize(this);
        ModelSendQueue.getInstance().setupQueue();
        ModelReceiveQueue.setupStreamHandler();
        Fresco.initialize(this);
    }

    /** Mixpanel's getInstance leaves Robolectric's package manager without the app: put it back. */
    private void initAnalytics() {
        try {
            PackageInfo app = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
            Analytics.initialize(this);
            Shadows.shadowOf(getPackageManager()).installPackage(app);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
