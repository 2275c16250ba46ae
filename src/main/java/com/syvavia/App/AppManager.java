/*
 * Holds the app-wide session as a singleton, created once by initialize and then read with
 * getInstance. The constructor checks the local Realm schema version, sets the starting auth state
 * from the stored user, and builds the JSONStream and the REST client. As stream delegate it
 * tracks connection state and latency, persists the session id, and handles the connection
 * payload: upgrade info, the account's user, network and groups, queued events, server clock
 * offset, stickers and alerts. The authState and connectionState setters are the single route for
 * those values, and they post each change to the event buses and drive navigation.
 */
package com.syvavia.App;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.syvavia.EventBus.AuthState;
import com.syvavia.EventBus.AuthStateEventBus;
import com.syvavia.EventBus.ConnectionState;
import com.syvavia.EventBus.ConnectionStateEventBus;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.EventBus.StatusResponderEventBus;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.RegisterLoginActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.AccountDB;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ModelReceiveQueue;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.UserDB;
import com.syvavia.People.ContactsManager;
import com.syvavia.Receivers.ConnectionChangedReceiver;
import com.syvavia.Stream.JSONStream;
import com.syvavia.api.EkoApi;
import com.syvavia.api.dto.ForceUpdateResult;
import com.syvavia.crypto.PinLock;
import com.syvavia.eko.Utils.NetUtil;
import com.syvavia.eko.Utils.UniqueIdGenerator;
import com.syvavia.suspension.SuspendedUser;
import com.google.gson.Gson;
import com.parse.ParseInstallation;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.client.Client;

import timber.log.Timber;

public class AppManager implements JSONStream.JSONStreamDelegate {
    /**
     * Compared with the version stored in preferences at startup; any other stored value makes the
     * constructor delete the Realm file so it is rebuilt.
     */
    private static final int REALM_SCHEMA_VERSION = 23;
    public static final String EKO_SHARED_PREFERENCES = "com.syvavia.preferences";
    public static final String STICKER_DATA_SHARED_PREF_KEY = "stickerData";
    private static final String REALM_VERSION_SHARED_PREF_KEY = "com.syvavia.eko.realmVersion";
    private static final String SESSION_ID_SHARED_PREF_KEY = "sessionID";
    private static final String DEVICE_TYPE_KEY = "deviceType";
    private static final String DEVICE_MODEL_KEY = "deviceModel";
    private static final String DEVICE_VERSION_KEY = "deviceVersion";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String APP_ID_KEY = "appId";
    private static final String LANGUAGE = "language";

    private static final String TAG = "APP_MANAGER";
    private static AppManager _instance = null;
    private static final Gson GSON = new Gson();

    public JSONStream stream;

    private ConnectionState connectionState;

    private AuthState authState;
    /**
     * Set when the app routes to the login screen, so that the next change to authenticated sends
     * the user to the home screen once.
     */
    private boolean routeToHome;


    private Context context;
    /**
     * Round-trip time reported by the most recent streamDidConnect or streamDidReconnect, used
     * when the connection payload computes the server clock offset.
     */
    private long latency;

    /**
     * Milliseconds to add to the local clock to get server time; stays 0 until a connection
     * payload arrives.
     */
    private long serverTimeDifference;

    private static final int API_VERSION_VALUE = 0;
    private static final int NO_REALM_DB_VERSION = 0;
    /**
     * Length of the raw session id from the server; the stored form wraps it in two extra
     * characters on each side.
     */
    private static final int sessionLength = 24;

    private RestAdapter mRestAdapter;
    private EkoApi mEkoApi;

    public AppManager(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int storedRealmVersion = prefs.getInt(REALM_VERSION_SHARED_PREF_KEY, NO_REALM_DB_VERSION);
        // A missing key reads as 0, which also differs from the schema version, so a first run and
        // a schema change both record the new version and delete the database file.
        if (storedRealmVersion == NO_REALM_DB_VERSION || storedRealmVersion != REALM_SCHEMA_VERSION) {
            prefs.edit().putInt(REALM_VERSION_SHARED_PREF_KEY, REALM_SCHEMA_VERSION).apply();
            migrateRealm();
        }

        Realm realm;
        // If the Realm still cannot be opened with the current configuration, the file is deleted
        // and opening is retried once; a second failure propagates out of the constructor.
        try {
            realm = RealmLogger.getRealmInstance();
        } catch (IllegalArgumentException e) {
            Timber.e(e, e.getMessage());
            migrateRealm();
            realm = RealmLogger.getRealmInstance();
        }
        // authState starts as null, so this first call always counts as a change and is posted to
        // the event bus.
        setAuthState(AuthState.AuthStateDefault);

        // Initialize the Account Manager with the realm
        AccountManager.initialize(realm);

        // A stored user with an id means a previous login. routeToHome is still false here, so
        // becoming authenticated does not open the home screen.
        UserDB me = Account.getAccount(realm).db.getUser();
        if (me != null && me.get_id() != null) {
            setAuthState(AuthState.AuthStateAuthenticated);
        }

        RealmLogger.closeRealm(realm);

        String sid;
        sid = prefs.getString(SESSION_ID_SHARED_PREF_KEY, null);
        // The check only decides what gets logged. The stored value, even if it is null or fails
        // the check, is handed to the stream.
        if (sid != null && isValidSID(sid)) {
            Log.d(TAG, "Stored session id found");
        }
        initStreamWithSid(sid);
        initApi();
    }

    /**
     * Only the first call builds the instance, and later contexts are ignored. This is not
     * synchronized, so it relies on being called before any other thread uses getInstance.
     */
    public static AppManager initialize(Context context) {
        if (_instance == null) {
            _instance = new AppManager(context);
        }

        return _instance;
    }

    /**
     * Returns null, after logging an error, if initialize has not run yet.
     */
    public static AppManager getInstance() {
        if (_instance == null) {
            Log.e(TAG, "HOW DID YOU GET HERE!!!!>>!>!>>!!@111111111ONEHUNDREDANDELEVEN1!!!!!");
        }
        return _instance;
    }

    /**
     * Deletes the whole Realm file for the shared configuration rather than migrating it, so all
     * local data is lost. The logged flag reports whether a file was removed.
     */
    private void migrateRealm() {
        RealmConfiguration defaultRealm = RealmLogger.getConfig();
        boolean deletedRealm = Realm.deleteRealm(defaultRealm);

        Timber.e("Realm migration. Delete realm file: %s", deletedRealm);
    }

    /**
     * Host, port and secure flag come from CustomNetworkValues, so the eko.server system property
     * can redirect the stream. The delegate is set so that session id and connection events return
     * to this instance.
     */
    private void initStreamWithSid(String sid) {
        HashMap<String, Object> config = CustomNetworkValues.streamServerConfiguration();
        stream = new JSONStream((String) config.get("host"), (Integer) config.get("port"), (Boolean) config.get("secure"));

        stream.setSessionId(sid);
        stream.delegate = this;

        // A server-pushed logout hands off to AccountManager with the application context held by
        // this instance.
        stream.bindWithCallback("user.logout", new JSONStream.StreamRunnable() {
            @Override
            public void run() {
                AccountManager.getInstance().logout(context);
            }
        });

        stream.bindWithCallback("user.suspend", new JSONStream.StreamRunnable() {
            @Override
            public void run() {
                Timber.e("user.suspend");
                Realm realm = null;
                try {
                    realm = RealmLogger.getRealmInstance();
                    // Reads suspensionTime, in seconds, from the first element of the event's
                    // results. If the key is missing, optLong yields 0.
                    final long suspensionTimeInSec = results.optJSONObject(0).optLong("suspensionTime");
                    Timber.e("suspensionTimeInSec: " + suspensionTimeInSec);

                    UserDB userDB = Account.getAccount(realm).db.getUser();
                    realm.beginTransaction();
                    userDB.setSuspensionTime(suspensionTimeInSec);
                    realm.commitTransaction();
                    // Stamps the local time of this update before checkSecurity runs, so the
                    // suspension check sees fresh data.
                    SuspendedUser.lastUpdate().set(System.currentTimeMillis());

                    RealmLogger.closeRealm(realm);
                    // Clearing the reference keeps the catch block from closing the Realm a second
                    // time if checkSecurity throws.
                    realm = null;

                    Eko.get().checkSecurity();
                } catch (Exception e) {
                    Timber.e(e, "");
                    // Cancels a transaction left open by a failure, so the database is not left
                    // mid-write, and closes the database if the failure came before its close.
                    if (realm != null && realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    if (realm != null) {
                        RealmLogger.closeRealm(realm);
                    }
                }
            }
        });


        // cookies required for stream connection
        stream.setCookie(DEVICE_TYPE_KEY, "android");
        // For example, a device whose BRAND is "google" and MODEL is "Pixel" sends "google Pixel".
        stream.setCookie(DEVICE_MODEL_KEY, Build.BRAND + " " + Build.MODEL);
        stream.setCookie(DEVICE_VERSION_KEY, "7.1.0");
        stream.setCookie(DEVICE_ID_KEY, UniqueIdGenerator.getID(context));
        stream.setCookie(APP_ID_KEY, "com.ekocustom.csos");

        // language on stream cookie to be used for translations
        stream.setCookie(LANGUAGE, Locale.getDefault().getLanguage());

        // api version of the JSONStream communication; the old api version is 0
        stream.setApiVersion(API_VERSION_VALUE);
    }


    /**
     * Builds a Retrofit RestAdapter pointed at CustomNetworkValues.HTTPServerHost, so eko.server
     * overrides this endpoint too. Request logging is off.
     */
    private void initApi() {
        RestAdapter.Builder builder = new RestAdapter.Builder();
        Client client = NetUtil.createUrlConnectionClient();

        builder.setEndpoint(CustomNetworkValues.HTTPServerHost());
        builder.setClient(client);
        builder.setLogLevel(RestAdapter.LogLevel.NONE);
        mRestAdapter = builder.build();
        mEkoApi = mRestAdapter.create(EkoApi.class);
    }

    public EkoApi getEkoApi() {
        return mEkoApi;
    }

    /**
     * Called by the stream with the raw server id. The id is wrapped, persisted, and the wrapped
     * value is returned; a raw id of the wrong length yields null, and null is also what gets
     * stored.
     */
    @Override
    public String didSetSessionId(JSONStream stream, String sid) {
        String sessionId = getSIDFromServerCookie(sid);
        setSessionCookie(sessionId);
        return sessionId;
    }

    public String getSessionId() {
        return stream.getSessionId();
    }

    /**
     * commit() writes synchronously, so the id is on disk before the call returns; null removes
     * the stored value.
     */
    private void setSessionCookie(String cookie) {
        SharedPreferences prefs = context.getSharedPreferences(EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString(SESSION_ID_SHARED_PREF_KEY, cookie).commit();
    }

    /**
     * For a 24-character id "abc…x" the result is "s:abc…x.e", 28 characters, which passes
     * isValidSID. Any other length returns null.
     */
    private String getSIDFromServerCookie(String data) {
        if (data.length() != sessionLength) {
            return null;
        }
        return "s:" + data + ".e";
    }

    /**
     * Accepts only values longer than the raw id length that start with "s:" and end with ".e",
     * which is the shape produced by getSIDFromServerCookie.
     */
    private boolean isValidSID(String sid) {
        if ((sid.length() > sessionLength) &&
                sid.charAt(0) == 's' &&
                sid.charAt(1) == ':' &&
                sid.charAt(sid.length() - 1) == 'e' &&
                sid.charAt(sid.length() - 2) == '.') {
            return true;
        }
        else {
            Log.e(TAG, "Not valid sid");
            return false;
        }
    }


    /**
     * Looks up the first group of type "support" and returns the id of its general discussion
     * thread, or null if there is no group or no thread. The caller owns the Realm and must keep
     * it open.
     */
    public String getSupportGroupThreadId(Realm realm) {
        String threadId = null;
        GroupDB groupDB = realm.where(GroupDB.class).equalTo("type", "support").findFirst();
        if (groupDB != null) {
            ThreadDB threadDB = Group.getGeneralDiscussionThread(realm, groupDB.get_id());
            if (threadDB != null) {
                threadId = threadDB.get_id();
            }
        }

        return threadId;
    }

    /**
     * Same as the support lookup, but for the group of type "announcement".
     */
    public String getAnnouncmentGroupThreadId(Realm realm) {
        String threadId = null;
        GroupDB groupDB = realm.where(GroupDB.class).equalTo("type", "announcement").findFirst();
        if (groupDB != null) {
            ThreadDB threadDB = Group.getGeneralDiscussionThread(realm, groupDB.get_id());
            if (threadDB != null) {
                threadId = threadDB.get_id();
            }
        }

        return threadId;
    }

    public void update(ForceUpdateResult forceUpdateResult) {

        // This writes to Eko.EKO_SHARED_PREFERENCES, a different file from this class's own EKO_SHARED_PREFERENCES.
        // All four keys are overwritten every time, so NO_UPDATE clears an earlier prompt.
        SharedPreferences pref = _instance.context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(Eko.EKO_SHARED_PRE_UPGRADE_AVAILABLE_KEY, forceUpdateResult.isAvailable());
        editor.putBoolean(Eko.EKO_SHARED_PRE_UPGRADE_REQUIRED_KEY, forceUpdateResult.isRequired());
        editor.putString(Eko.EKO_SHARED_PRE_UPGRADE_LINK_KEY, forceUpdateResult.getLink());
        editor.putString(Eko.EKO_SHARED_PRE_UPGRADE_MESSAGE_KEY, forceUpdateResult.getMessage());
        editor.apply();

        // A valid result is also logged at error level, with a stack trace, so that it gets
        // reported.
        if(forceUpdateResult.isValid()) {
            Timber.e(new Exception(""), "error message : isUpdate required : %s, link : %s", forceUpdateResult.isRequired(), forceUpdateResult.getLink());
        }
    }

    /**
     * Handles the payload sent after the stream connects. The step order matters: upgrade flags
     * are saved first, then account data decides the auth state, then queued events are applied,
     * the clock offset is set, and alerts, reset and upgrade prompts follow.
     */
    @Override
    public void didReceiveConnectionData(JSONObject data) {
        JSONObject user = data.optJSONObject("user");
        final JSONObject network = data.optJSONObject("network");
        JSONArray commendationTypes = data.optJSONArray("commendationTypes");
        JSONObject supportGroup = data.optJSONObject("supportGroup");
        JSONObject announcementGroup = data.optJSONObject("announcementGroup");

        // A missing upgradeInfo still writes NO_UPDATE, so a flag saved by an earlier connection
        // does not survive.
        JSONObject forceUpdate = data.optJSONObject("upgradeInfo");
        if (forceUpdate != null) {
            ForceUpdateResult forceUpdateResult = GSON.fromJson(forceUpdate.toString(), ForceUpdateResult.class);
            update(forceUpdateResult);
            // The resumed screen ran its check before this data came: show a required upgrade now.
            if (forceUpdateResult.isRequired()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Eko.get().checkSecurity();
                    }
                });
            }
        } else {
            update(ForceUpdateResult.NO_UPDATE);
        }

        // Both user and network must be present to count as logged in. Otherwise the auth state
        // becomes None, which opens the login screen.
        if(user != null && network != null) {
            final Realm realm = RealmLogger.getRealmInstance();

            // The user is set outside the transaction. The network, groups and commendation types
            // are written in one transaction, so they commit together.
            AccountManager.getInstance().setAccountUser(user);
            realm.beginTransaction();
            AccountManager.getInstance().setNetwork(realm, network);

            if(supportGroup != null) {
                Group.createOrUpdate(realm, supportGroup);
            }

            if(announcementGroup != null) {
                Group.createOrUpdate(realm, announcementGroup);
            }

            AccountManager.getInstance().setCommendationTypes(realm, commendationTypes);
            realm.commitTransaction();

            UserDB userDB;
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

            // Subscribes this install to a push channel made of "u" plus the user id, for example
            // "u42". Any earlier channel list is replaced.
            if ((userDB = Account.getAccount(realm).db.getUser()) != null) {
                List<String> channels = new ArrayList<>();
                channels.add("u" + userDB.get_id());
                installation.put("channels", channels);
            }
            RealmLogger.closeRealm(realm);

            installation.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            installation.saveInBackground();
            
            // When this follows a None state, routeToHome is set and the user is sent to the home
            // screen. Listeners are then told that the session is connected.
            setAuthState(AuthState.AuthStateAuthenticated);
            SessionConnectedEventBus.getInstance().post();
        } else {
            setAuthState(AuthState.AuthStateNone);
        }


        // Queued events are applied after the account data is written, so they see the current
        // user and network.
        final JSONObject queue = data.optJSONObject("eventQueue");
        if (queue != null) {
            ModelReceiveQueue.consumeQueue(queue);
        }

        // The Server time at the beginning of the connection response.
        // The connection latency is added to it to get the difference between server and client time.
        long serverTime = data.optLong("currentTime");
        // Example: latency 200, currentTime 1,000,000 and local now 999,500 give 200 + 1,000,000 −
        // 999,500 = 700 ms to add to the local clock. If currentTime is missing, optLong yields 0
        // and the offset becomes hugely negative.
        serverTimeDifference = latency + serverTime - (new Date()).getTime();


        final JSONObject stickers = data.optJSONObject("stickers");
        if (stickers != null) {
            SharedPreferences prefs = context.getSharedPreferences(EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            prefs.edit().putString(STICKER_DATA_SHARED_PREF_KEY, stickers.toString()).apply();
        }

        // A JSON null alert reads as the text "null" and is skipped.
        String alert = data.optString("alert");

        if (!alert.equals("null")) {
            StatusResponderEventBus.getInstance().showAlert(alert);
        }

        // When the server asks, local data is wiped after everything above has been applied, and
        // the stream reconnects.
        boolean reset = data.optBoolean("reset");
        if (reset) {
            resetAppData();
        }

        boolean upgrade = data.optBoolean("shouldUpgrade");
        if (upgrade) {
            StatusResponderEventBus.getInstance().showUpgrade();
        }
    }

    /**
     * Records the latency before the state change, so the connection payload that follows can use
     * it.
     */
    @Override
    public void streamDidConnect(JSONStream stream, long latency) {
        this.latency = latency;
        Log.d(TAG, "Connection latency: " + this.latency);
        setConnectionState(ConnectionState.Connected);
    }

    @Override
    public void streamDidReconnect(JSONStream stream, long latency) {
        this.latency = latency;
        Log.d(TAG, "Connection latency: " + this.latency);
        setConnectionState(ConnectionState.Connected);
    }

    /**
     * Only a real state change is published, so repeated calls with the same state produce no
     * events.
     */
    @Override
    public void streamWillConnect(JSONStream stream) {
        setConnectionState(ConnectionState.Connecting);
    }

    @Override
    public void streamDidDisconnect(JSONStream stream) {
        setConnectionState(ConnectionState.Disconnected);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }


    /*
    Setting the connection state will also set it onto the ConnectionStateEventBus
     */
    public void setConnectionState(ConnectionState connectionState) {
        // Contacts are reloaded only on a change into Connected, such as after Connecting or
        // Disconnected, and not when Connected is reported again.
        if (this.connectionState != connectionState) {
            this.connectionState = connectionState;
            ConnectionStateEventBus.getInstance().setState(connectionState);

            if (connectionState == ConnectionState.Connected) {
                ContactsManager.loadAllContactsFromServer();
            }
        }
    }

    public AuthState getAuthState() {
        return authState;
    }

    /*
    Setting the authState will also set on the AuthStateEventBus

    Takes any actions needed on authState changes
     */
    public void setAuthState(AuthState authState) {
        // Repeating the current state does nothing, so neither navigation nor the Parse update
        // runs twice.
        if (this.authState != authState) {
            this.authState = authState;
            AuthStateEventBus.getInstance().setState(authState);

            if (authState == AuthState.AuthStateNone) { // Not Authenticated, then route to login screen
                Intent intent = new Intent(context, RegisterLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(intent);

                // Marks that login was shown, so the next Authenticated state forces the home
                // screen.
                routeToHome = true;


                // Clearing the channel list stops user-targeted push on this install while nobody
                // is logged in.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("channels", new ArrayList<String>());
                installation.saveInBackground();
            }

            if (authState == AuthState.AuthStateAuthenticated) { // Authenticated state.

                // The connectivity receiver is registered only when routing from login to home. On
                // a cold start with a stored user, routeToHome is false and no registration
                // happens here.
                if (routeToHome) {  // Routed from initial start.  Force screen to be home screen
                    routeToHome = false;
                    Intent intent = new Intent(context, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                    ConnectionChangedReceiver.register(context);
                }
            }
        }
    }

    /*
    Basically drop the db, set everything to default, and disconnect from the stream
     */
    public void resetAppData() {
        // One transaction detaches the account's references, clears the model tables, and
        // recreates an empty account, so readers never see a partly cleared database.
        final Realm realm = RealmLogger.getRealmInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AccountDB accountDB = Account.getAccount(realm).db;
                accountDB.setUser(null);
                accountDB.setNetworkContacts(null);
                accountDB.setContacts(null);
                accountDB.setNetwork(null);
                realm.clear(NetworkDB.class);
                realm.clear(UserDB.class);
                realm.clear(GroupDB.class);
                realm.clear(ThreadDB.class);
                realm.clear(MessageDB.class);
                realm.clear(AccountDB.class);
                Account.createAccountIfNeeded(realm);
            }
        });
        RealmLogger.closeRealm(realm);

        // Deletes the stored PIN key so that a new user is not locked by the previous user's PIN.
        PinLock.keyStore(context).delete();

        // Setting None opens the login screen before the stream is torn down. The session id is
        // then cleared in both the stream and preferences, so the reconnect starts
        // unauthenticated.
        setAuthState(AuthState.AuthStateNone);
        stream.disconnect();
        stream.setSessionId(null);
        setSessionCookie(null);

        ContactsManager.setNetworkHasNoOtherUsers(true);

        // Posting the reconnect to the main looper runs it after the current task returns, not
        // inside the disconnect sequence.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                stream.connectToServer();
            }
        });
    }

    /**
     * Drops the stream while the app is in the background; the foreground call reconnects using
     * the session id the stream already holds.
     */
    public void onAppEnterBackground() {
        stream.disconnect();
    }

    public void onAppEnterForeground() {
        stream.connectToServer();
    }

    /*
    Should be used instead of new Date().getTime() to take into account server time
     */
    public long getServerAdjustedCurrentTime() {
        // Adds the offset from the last connection payload to the local clock, for example local
        // 999,500 + 700 = 1,000,200.
        return serverTimeDifference + (new Date().getTime());
    }
}
