/*
 * Fetches one user's commendation scores over the app's RPC stream and shows them in a
 * UserCommendationsFragment placed in the frame layout. The user id comes from an extra on the
 * launching intent. Every resume registers for session-connected events and calls query, and each
 * connection event calls it again. The queried flag stops a second request from being sent until
 * an error resets it, so a failed fetch is retried on the next resume or reconnect. When the
 * result is a non-empty array, its first object is passed as a string argument to a new fragment.
 */
package com.syvavia.Commendation;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.PagerSlidingTabStrip;

/**
 * Handles the query to retrieve score data for a user.
 * <p/>
 * For now, this just creates a {@link UserCommendationsFragment} to house the detailed information.
 * For all user commendation data, see {@link UserCommendationsFragment}.
 */
public class UserCommendationsActivity extends BaseActivity {

    private static final String TAG = UserCommendationsActivity.class.getSimpleName();

    PagerSlidingTabStrip tabs;
    ViewPager pager;
    FrameLayout frameLayout;
    ProgressBar progressBar;
    /**
     * Set to true when a request is sent and cleared only by an error, so after a success later
     * resumes and reconnect events send nothing.
     */
    boolean queried;
    Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_commendations);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        realm = RealmLogger.getRealmInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so session events reach this activity only while
        // it is in the foreground.
        SessionConnectedEventBus.getInstance().register(this);
        query();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionConnectedEventBus.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    private void query() {
        if (!queried) {
            queried = true;
            progressBar.setVisibility(View.VISIBLE);
            // The single RPC parameter is the user id taken from the intent, read under the same
            // key that is later passed on to the fragment.
            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("commendation.getScoreForUser", getIntent().getStringExtra("com.syvavia.eko.USER_ID"), new JSONStream.StandardRpcCallback() {
                @Override
                public void error(String errorMessage) {
                    progressBar.setVisibility(View.GONE);
                    // Clearing the flag lets the next resume or session event send the request
                    // again.
                    queried = false;
                }

                @Override
                public void result(Object result) {
                    progressBar.setVisibility(View.GONE);
                    // A result that is not a JSONArray only hides the progress bar and leaves
                    // queried set.
                    if (result instanceof JSONArray) {
                        processCommendationData((JSONArray) result);
                    }
                }
            });
        }
    }

    /**
     * Called for session-connected events; it sends a request only if none has been sent yet or
     * the last one failed.
     */
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent event) {
        query();
    }

    private void processCommendationData(JSONArray commendationData) {
        JSONObject jsons[] = new JSONObject[commendationData.length()];
        for (int i = 0; i < commendationData.length(); i++) {
            // optJSONObject yields null for any element that is not an object; for example,
            // [{...}, 5] leaves jsons[1] null.
            jsons[i] = commendationData.optJSONObject(i);
        }

        // A user without scores gets an empty array, and then no fragment is shown; nor is one
        // once the screen is closing.
        if (jsons.length > 0 && !isFinishing()) {
            setAdapter(jsons);
        }
        progressBar.setVisibility(View.GONE);
    }

    public void setAdapter(JSONObject[] data) {
        Fragment frag = createFragment(data);
        // Replaces the fragment on each successful result, so one restored after recreation is not
        // stacked under the new one. A result that arrives after the state is saved still shows.
        getFragmentManager().beginTransaction().replace(R.id.framelayout, frag).commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is handled here by going back; every other item goes to the superclass, and its
        // answer is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private Fragment createFragment(JSONObject[] data) {
        Fragment frag = new UserCommendationsFragment();
        if (data != null) {
            Bundle args = new Bundle();
            // Only the first score object is passed on, as a string that the fragment parses back
            // into JSON in its onCreate; any further elements are dropped.
            args.putString(UserCommendationsFragment.INTENT_EXTRA_COMMENDATION_DATA, data[0].toString());
            // The fragment reads the user id under this key for its own commendation query.
            args.putString("com.syvavia.eko.USER_ID", getIntent().getStringExtra("com.syvavia.eko.USER_ID"));
            frag.setArguments(args);
        }
        return frag;
    }
}
