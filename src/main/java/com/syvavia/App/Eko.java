/*
 * The application object sets up app-wide services when the process starts and tracks whether any
 * activity is on screen. In onCreate it stores the singleton, starts KMS, registers the upload
 * receiver and the event bus, sets up the send and receive queues, and gives Fresco an HTTP client
 * that carries the session cookie. Lifecycle callbacks registered last count started activities.
 * The first start runs the foreground steps and a count of zero runs the background steps.
 * checkSecurity stacks the suspension, PIN and forced-upgrade screens over the resumed activity,
 * and the Realm key and PIN sit in volatile fields.
 */
package com.syvavia.App;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alexbbb.uploadservice.UploadService;
import com.syvavia.EventBus.StatusResponderEventBus;
import com.syvavia.Login.RegisterLoginActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.ModelReceiveQueue;
import com.syvavia.Models.ModelSendQueue;
import com.syvavia.Receivers.ConnectionChangedReceiver;
import com.syvavia.Receivers.NotificationReceiver;
import com.syvavia.Receivers.UploadVideoReceiver;
import com.syvavia.crypto.PinLock;
import com.syvavia.crypto.RealmEncryption;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.crypto.service.KmsService;
import com.syvavia.eko.Activities.RoboSpiceActivityLifecycleCallback;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.ImageService;
import com.syvavia.eko.Utils.NetUtil;
import com.syvavia.eko.intent.OpenForceUpgradeActivityIntent;
import com.syvavia.eko.intent.OpenSuspendedUserIntent;
import com.syvavia.eko.intent.PinLockVerifyIntent;
import com.syvavia.suspension.SuspendedUser;
import com.f2prateek.rx.preferences.Preference;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.octo.android.robospice.SpiceManager;
import com.parse.Parse;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Eko extends MultiDexApplication {
    private static final String TAG = "APPLICATION";

    /**
     * Assigned in onCreate, so it is null for any code that runs before the application is
     * created.
     */
    public static Context applicationContext;
    /**
     * Holds whatever initApp returns. It stays null until onCreate runs, and get() passes that
     * null on.
     */
    private static Eko INSTANCE;
    /**
     * Copied from the boolean resource in onCreate and false before then.
     */
    public static boolean COMMEND = false;

    /**
     * The resumed activity. It is set in onActivityResumed and cleared in onActivityPaused, and
     * checkSecurity and both event dialogs use it as their host.
     */
    private Activity mCurrentActivity;
    /**
     * Count of started but not yet stopped activities, changed only while ImageService.active is
     * false. Going from 0 to 1 means foreground and reaching 0 or below means background.
     */
    private int activeActivities = 0;

    /**
     * Preference file whose upgrade keys below are read by checkUpdate and by the UpgradeEvent
     * handler.
     */
    public static final String EKO_SHARED_PREFERENCES = "Eko.sharedPreferences";
    public static final String EKO_SHARED_PRE_UPGRADE_AVAILABLE_KEY = "upgrade_available";
    public static final String EKO_SHARED_PRE_UPGRADE_MESSAGE_KEY = "upgrade_message";
    public static final String EKO_SHARED_PRE_UPGRADE_LINK_KEY = "upgrade_link";
    public static final String EKO_SHARED_PRE_UPGRADE_VERSION_KEY = "upgrade_version";
    public static final String EKO_SHARED_PRE_UPGRADE_REQUIRED_KEY = "upgrade_required";

    /**
     * Sentinel meaning no key. hasRealmKey and setRealmKey compare against it by reference, so
     * another array with the same contents does not count as the sentinel.
     */
    private final byte[] nullRealmKey = new byte[RealmEncryption.KEY_LEN_IN_BYTE];
    /**
     * Starts as the sentinel, so hasRealmKey stays false until setRealmKey accepts a key of the
     * right length.
     */
    private volatile byte[] realmKey = nullRealmKey;
    /**
     * Written by setPin, which falls back to PinLock.DEFAULT_PIN when given null.
     */
    private volatile char[] pin = PinLock.DEFAULT_PIN;

    /**
     * Request manager bound to KmsService. It is started in initKms and handed out by
     * getKmsSpiceManager.
     */
    private final SpiceManager mKmsSpiceManager = new SpiceManager(KmsService.class);

    public static Eko get() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before anything else because later steps reach the app through Eko.get(), and
        // RealmLogger.getConfig in particular builds its config from it.
        INSTANCE = initApp();

        applicationContext = getApplicationContext();
        initTimber();
        // KMS must be initialized before any Realm is opened through RealmLogger, since that
        // config asks KMS.get() for the encryption key.
        initKms();
        initRealmEncryption();

        UploadService.NAMESPACE = "com.ekocustom.csos";

        UploadVideoReceiver.newInstance().register(getApplicationContext());

        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
                "YOUR_PARSE_CLIENT_KEY");

        COMMEND = getResources().getBoolean(R.bool.commend);

        Analytics.initialize(applicationContext);

        AppManager.initialize(applicationContext);

        // Registering here routes AlertEvent and UpgradeEvent to the two onEventMainThread
        // handlers below.
        StatusResponderEventBus.getInstance().register(this);

        ModelSendQueue.getInstance().setupQueue();

        ModelReceiveQueue.setupStreamHandler();

        initFresco();

        // Registered last, so activity counting and security checks begin only after the services
        // above are set up.
        registerActivityCallbacks();
    }

    /**
     * Returns the instance stored as the application singleton. Subclasses may override this
     * to set up debugging tools.
     */
    protected Eko initApp() {
        // The base version returns this application unchanged.
        return this;
    }

    private void initTimber() {
    }

    private void initKms() {
        // Starts the KMS request manager with the application context, then initializes KMS
        // itself.
        mKmsSpiceManager.start(this);
        KMS.initialize(this);
    }

    // realm encryption
    public void initRealmEncryption() {
        boolean ifRealmFixEncryption = true;
        if (!ifRealmFixEncryption) {
            Preference<String> realmKeyStore = RealmEncryption.keyStore(this);
            Preference<String> pinLockKeyStore = PinLock.keyStore(this);

            RealmConfiguration.Builder realmBuilder = new RealmConfiguration.Builder(this)
                    .name(RealmEncryption.realmFile(this).get());
            pinLockKeyStore.isSet();
            try {
                byte[] pinKey = PinLock.genKey(getPin(), PinLock.DEFAULT_SALT);
                byte[] plainRealmKey;

                if (realmKeyStore.isSet()) {
                    Timber.e("stored encryptedKey: " + realmKeyStore.get());
                    plainRealmKey = RealmEncryption.decryptKey(pinKey, realmKeyStore.get());
                } else {
                    plainRealmKey = RealmEncryption.initKey();
                    String encryptedKey = RealmEncryption.encryptKey(pinKey, plainRealmKey);
                    realmKeyStore.set(encryptedKey);
                    Timber.e("encryptedKey: " + encryptedKey);
                }

                setRealmKey(plainRealmKey);

                realmBuilder.encryptionKey(plainRealmKey);
            } catch (GeneralSecurityException e) {
                Timber.e(e, "");
            }

            RealmConfiguration config = realmBuilder.build();
            Realm.setDefaultConfiguration(config);

            Timber.e("realm file: " + config.getPath());
            Timber.e("getEncryptionKey: " + config.getEncryptionKey());
        }
    }

    private void initFresco() {
        // Fresco loads images with its own client, so the session cookie interceptor added below
        // affects only image requests made through Fresco.
        OkHttpClient client = NetUtil.createOkHttpClient();

        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The session id is read on every request, so a login or logout after startup is
                // picked up. When it is null the request goes out unchanged. A session id of abc,
                // for example, adds the header Cookie: sessionId=abc.
                String cookie = AppManager.getInstance().getSessionId();
                Request request = chain.request();
                if (cookie != null) {
                    request = request.newBuilder()
                            .addHeader("Cookie", "sessionId=" + cookie)
                            .build();
                }
                return chain.proceed(request);
            }
        });
        // Images are downsampled, and the main disk cache lives in a fresco directory under the
        // app's cache directory.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory
                .newBuilder(this, client)
                .setDownsampleEnabled(true)
                .setMainDiskCacheConfig(
                        DiskCacheConfig.newBuilder()
                                .setBaseDirectoryPath(getCacheDir())
                                .setBaseDirectoryName("fresco")
                                .setMaxCacheSize(0L)
                                .setMaxCacheSizeOnLowDiskSpace(0L)
                                .setMaxCacheSizeOnVeryLowDiskSpace(0L)
                                .build())
                .build();
        Fresco.initialize(this, config);
    }

    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Starts and stops are both skipped while ImageService.active is set, so neither
                // one touches the activity count.
                if (!ImageService.active) {
                    didStartActivity(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (!ImageService.active) {
                    didStopActivity(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Recorded so that checkSecurity and the event dialogs have a visible screen to
                // attach to.
                mCurrentActivity = activity;

                Analytics.getInstance().activateApp(activity);

                // The connection receiver is turned off whenever the login or registration screen
                // is resumed.
                if (activity instanceof RegisterLoginActivity) {
                    ConnectionChangedReceiver.unregister(applicationContext);
                }
                // From background, the start step calls checkSecurity while mCurrentActivity is
                // still null from the last pause, so it does nothing. This resume then runs the
                // check with a count of 1. When one in-app screen opens another, the count is 2 at
                // the resume, so no check runs.
                if (activeActivities == 1) {
                    checkSecurity();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Analytics.getInstance().deactivateApp(activity);
                // Cleared so that dialogs and checkSecurity never use a screen that has left the
                // foreground.
                mCurrentActivity = null;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // RoboSpice gets its own callbacks, which are separate from the counting done above.
        registerActivityLifecycleCallbacks(new RoboSpiceActivityLifecycleCallback());
    }

    public void didStartActivity(Activity activity) {
        // Every counted start clears the notification tray and the receiver's thread list, but
        // only the first start runs the foreground steps.
        activeActivities++;

        //clear all notifications when app comes in foreground
        NotificationManagerCompat.from(this).cancelAll();
        NotificationReceiver.clearThreads();

        // A count going from 0 to 1 means no activity was visible before this one.
        if (activeActivities == 1) {
            // enter foreground
            onAppEnterForeground(activity);
        }
    }

    public void didStopActivity(Activity activity) {
        // The check uses at most zero rather than exactly zero, so any count at or below zero runs
        // the background steps.
        activeActivities--;

        if (activeActivities <= 0) {
            // enter background
            onAppEnterBackground(activity);
        }
    }

    private void onAppEnterBackground(Activity activity) {
        // The connection receiver registered on entering the foreground is removed here, and
        // analytics are flushed before KMS drops its cache.
        ConnectionChangedReceiver.unregister(this);

        Analytics.getInstance().flush();

        AppManager.getInstance().onAppEnterBackground();

        KMS.get().clearCache();
    }

    private void onAppEnterForeground(Activity activity) {
        // Realm encryption setup runs again on each return to the foreground, before AppManager is
        // told.
        initRealmEncryption();

        AppManager.getInstance().onAppEnterForeground();

        // Registered again here to match the unregister in onAppEnterBackground.
        ConnectionChangedReceiver.register(this);

        // check whether needs to lock the screen
        checkSecurity();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.w(TAG, "Application running out of memory!");
    }

    public SpiceManager getKmsSpiceManager() {
        return mKmsSpiceManager;
    }

    protected Intent checkUpdate() {
        // Missing keys fall back to false and empty strings. Only a stored required flag of true
        // produces a force-upgrade intent carrying the stored link and message, and otherwise the
        // result is null.
        SharedPreferences pref = getSharedPreferences(EKO_SHARED_PREFERENCES, MODE_PRIVATE);
        pref.getBoolean(EKO_SHARED_PRE_UPGRADE_AVAILABLE_KEY, false);
        boolean isRequired = pref.getBoolean(EKO_SHARED_PRE_UPGRADE_REQUIRED_KEY, false);
        String link = pref.getString(EKO_SHARED_PRE_UPGRADE_LINK_KEY, "");
        String message = pref.getString(EKO_SHARED_PRE_UPGRADE_MESSAGE_KEY, "");

        Timber.d("forceUpdate isRequired %s", isRequired);

        if (isRequired) {
            OpenForceUpgradeActivityIntent intent = new OpenForceUpgradeActivityIntent(this);
            intent.setLink(link).setMessage(message);
            return intent;
        }
        return null;
    }

    public void checkSecurity() {
        Timber.e("checkSecurity: %s", mCurrentActivity);
        // Skipping any SecurityActivity keeps the lock, suspension and upgrade screens from being
        // launched over themselves, and nothing runs while no screen is resumed.
        if (mCurrentActivity != null && !(mCurrentActivity instanceof SecurityActivity)) {
            List<Intent> intentList = new ArrayList<Intent>();
            Realm realm = null;
            try {
                // Any exception while reading the account or user is logged, and the suspension
                // screen is left out. The PIN and upgrade checks below still run, and the finally
                // block closes the Realm.
                realm = RealmLogger.getRealmInstance();
                long suspensionTimeInSec = Account.getAccount(realm).db.getUser().getSuspensionTime();
                Timber.e("checkSecurity: suspensionTimeInSec: " + suspensionTimeInSec);

                // A suspension time that only equals SuspendedUser.MIN_BAN_TIME_IN_SEC does not
                // open the suspension screen.
                if (suspensionTimeInSec > SuspendedUser.MIN_BAN_TIME_IN_SEC) {
                    intentList.add(new OpenSuspendedUserIntent(this));
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            } finally {
                // Also closed when there is no signed-in user (getUser() is null then).
                if (realm != null) {
                    RealmLogger.closeRealm(realm);
                }
            }
            // The PIN verify screen is queued whenever a PIN-lock key is stored.
            if (PinLock.keyStore(this).isSet()) {
                intentList.add(new PinLockVerifyIntent(this));
            }
            Intent intentUpdate = checkUpdate();
            if (intentUpdate != null) {
                intentList.add(intentUpdate);
            }

            // open activities
            if (!intentList.isEmpty()) {
                // startActivities puts the last intent on top, so a forced upgrade covers the PIN
                // screen, which covers the suspension screen.
                Intent[] intents = intentList.toArray(new Intent[intentList.size()]);
                mCurrentActivity.startActivities(intents);
            }
        }
    }

    /**
     * The server's alert from the connection data, as a dialog over the resumed screen. An empty
     * alert, or one that comes while no screen is resumed, shows nothing.
     */
    public void onEventMainThread(StatusResponderEventBus.AlertEvent event) {
        if (mCurrentActivity != null && !TextUtils.isEmpty(event.alert)) {
            new AlertDialog.Builder(mCurrentActivity)
                    .setMessage(event.alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * The server's hint that an upgrade is available but not required: a dialog over the resumed
     * screen whose button opens the stored upgrade link.
     */
    public void onEventMainThread(StatusResponderEventBus.UpgradeEvent event) {
        SharedPreferences pref = getSharedPreferences(EKO_SHARED_PREFERENCES, MODE_PRIVATE);
        final String link = pref.getString(EKO_SHARED_PRE_UPGRADE_LINK_KEY, "");
        String message = pref.getString(EKO_SHARED_PRE_UPGRADE_MESSAGE_KEY, "");
        // Nothing is shown without a stored link. An empty stored message falls back to the
        // upgrade_available string.
        if (mCurrentActivity != null && !TextUtils.isEmpty(link)) {
            // The activity is captured so the button opens the link from the screen that showed
            // the dialog, even after mCurrentActivity changes.
            final Activity activity = mCurrentActivity;
            new AlertDialog.Builder(activity)
                    .setMessage(TextUtils.isEmpty(message) ? getString(R.string.upgrade_available) : message)
                    .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    public boolean hasRealmKey() {
        // True once setRealmKey has stored any array other than the sentinel.
        return realmKey != nullRealmKey;
    }

    public byte[] getRealmKey() {
        // Returns the stored array itself, not a copy.
        return realmKey;
    }

    public void setRealmKey(byte[] key) {
        // Passing the sentinel resets to no key. A key of exactly KEY_LEN_IN_BYTE bytes is copied,
        // so later changes to the caller's array do not reach the stored key. Null or any other
        // length is ignored and the previous key stays.
        if (nullRealmKey == key) {
            realmKey = nullRealmKey;
        } else if (key != null && key.length == RealmEncryption.KEY_LEN_IN_BYTE) {
            byte[] realmKey = new byte[RealmEncryption.KEY_LEN_IN_BYTE];
            System.arraycopy(key, 0, realmKey, 0, realmKey.length);

            this.realmKey = realmKey;
        }
    }

    public char[] getPin() {
        return PinLock.DEFAULT_PIN;
    }

    public void setPin(@Nullable String pinString) {
        // Null resets the field to PinLock.DEFAULT_PIN, and any other string is stored as its
        // characters.
        pin = pinString == null ? PinLock.DEFAULT_PIN : pinString.toCharArray();
    }
}
