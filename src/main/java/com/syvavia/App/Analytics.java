/*
 * Holds the app's analytics clients: Google Analytics trackers per TrackerName for screen views, a
 * Mixpanel client for named events and user profile properties, and Facebook app-event activation.
 * initialize builds the singleton once and registers it on SessionConnectedEventBus, so every
 * session connection triggers sendProps. sendProps reads the current account's user and network
 * from Realm and pushes identity and properties to Mixpanel. getInstance is null before
 * initialize, and sendEvent and flush rely on the Mixpanel client set there.
 */
package com.syvavia.App;

import android.content.Context;

import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Models.Account;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    public enum TrackerName {
        APP_TRACKER
    }

    private static Analytics _instance;
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * Filled lazily by getTracker with one tracker per enum key, each built from the
     * R.xml.analytics configuration.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    private MixpanelAPI mixpanelAPI;


    public static void initialize(Context context) {
        if (_instance == null) {
            _instance = new Analytics();

            _instance.mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);

            FacebookSdk.sdkInitialize(context);
            AppEventsLogger.newLogger(context, FACEBOOK_APP_ID);

            SessionConnectedEventBus.getInstance().register(_instance);
        }
    }

    public static Analytics getInstance() {
        return _instance;
    }

    /**
     * synchronized so that two concurrent first calls cannot create two trackers for the same key.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(Eko.applicationContext);
            Tracker t = analytics.newTracker(R.xml.analytics);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /* Google Analytics */
    public void sendScreen(final String screenName) {
        // Uses the static singleton instead of this; after initialize both refer to the same
        // object.
        Tracker appTracker = _instance.getTracker(TrackerName.APP_TRACKER);
        appTracker.setScreenName(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendEvent(final String eventName) {
        mixpanelAPI.track(eventName, null);
    }

    public void sendEvent(final String eventName, final JSONObject object) {
        mixpanelAPI.track(eventName, object);
    }

    public void activateApp(Context context) {
        AppEventsLogger.activateApp(context, FACEBOOK_APP_ID);
    }

    public void deactivateApp(Context context) {
        AppEventsLogger.deactivateApp(context, FACEBOOK_APP_ID);
    }

    /**
     * Returns early, closing the Realm, when there is no account user. Otherwise it identifies the
     * user by id in both the event and people APIs, then sets name, email, last activity and, when
     * a network exists, its id. A JSONException drops only the fields that follow it, because
     * values already put stay in props.
     */
    private void sendProps() {
        final Realm realm = RealmLogger.getRealmInstance();
        Account account = Account.getAccount(realm);
        if (account == null || account.db == null || account.db.getUser() == null) {
            RealmLogger.closeRealm(realm);
            return;
        }

        UserDB userDB = account.db.getUser();
        mixpanelAPI.identify(userDB.get_id());

        JSONObject props = new JSONObject();
        User user = new User(realm, userDB);
        try {
            props.put("name", user.fullName());
            props.put("email", user.db.getEmail());
            props.put("lastActivity", new Date(userDB.getLastActivity()));

            NetworkDB networkDB = Account.getAccount(realm).db.getNetwork();
            if (networkDB != null) {
                props.put("nid", networkDB.get_id());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mixpanelAPI.getPeople().identify(userDB.get_id());
        mixpanelAPI.getPeople().set(props);

        RealmLogger.closeRealm(realm);
    }

    /**
     * Registered with the bus in initialize, so each session-connected event resends the profile
     * properties.
     */
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent event) {
        sendProps();
    }

    public void flush() {
        mixpanelAPI.flush();
    }

}
