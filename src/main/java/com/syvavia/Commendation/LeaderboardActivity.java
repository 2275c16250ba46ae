/*
 * Shows the commendation leaderboard as a list with a progress bar in its header. Each resume
 * registers for session-connected events and calls query. query fetches the leaderboard only while
 * the queried flag is clear, and an error clears the flag again. On success the rank groups are
 * flattened into one list with null entries between groups, each leader's user is saved to Realm,
 * and the list is handed to LeaderboardViewAdapter. The Realm opened in onCreate is shared with
 * the adapter and closed in onDestroy.
 */
package com.syvavia.Commendation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Models.Account;
import com.syvavia.Models.User;
import com.syvavia.Stream.JSONStream;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardActivity extends BaseActivity {
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private Realm realm;
    /**
     * Set when a request starts and cleared only on error, so a successful load is not repeated on
     * later resumes or reconnects.
     */
    private boolean queried;
    private LeaderboardViewAdapter adapter;

    private static final String TAG = "LeaderboardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        View header = LayoutInflater.from(this).inflate(R.layout.header_leaderboard, null);
        progressBar = (ProgressBar) header.findViewById(R.id.progressBar);

        ListView listView = (ListView) findViewById(R.id.listView);
        // The header is not selectable. Click positions count the header, so the click handler
        // uses getItemAtPosition rather than an adapter index.
        listView.addHeaderView(header, null, false);

        realm = RealmLogger.getRealmInstance();
        adapter = new LeaderboardViewAdapter(this, realm);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Divider rows hold null, so tapping one does nothing.
                JSONObject leader = (JSONObject) adapterView.getItemAtPosition(position);

                if (leader != null) {
                    JSONObject juser = leader.optJSONObject("user");
                    if (juser != null) {
                        Intent intent = new Intent(LeaderboardActivity.this, UserProfileActivity.class);
                        intent.putExtra("com.syvavia.eko.USER_ID", juser.optString("_id"));
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionConnectedEventBus.getInstance().register(this);
        query();

        // Set again on every resume, after the query has started.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so reconnect events do not call query while
        // the activity is paused.
        SessionConnectedEventBus.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    private void query() {
        if (!queried) {

            progressBar.setVisibility(View.VISIBLE);
            queried = true;

            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("commendation.getLeaderboardUsers", new Object[0], new JSONStream.StandardRpcCallback() {
                @Override
                public void error(String description) {
                    // Cleared whether or not the activity is stopped, so the next resume or
                    // reconnect tries again. The progress bar and error dialog are touched only
                    // when stopped is false.
                    queried = false;

                    if (!stopped) {
                        progressBar.setVisibility(View.GONE);
                        ErrorDialogFragment
                                .newInstance(description)
                                .show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
                    }
                }

                @Override
                public void result(Object result) {
                    if (result instanceof JSONArray) {
                        ArrayList<JSONObject> list = new ArrayList<>();

                        // Users are written through a separate Realm instance, which is closed
                        // after the adapter is reloaded.
                        Realm realm = RealmLogger.getRealmInstance();
                        realm.beginTransaction();
                        JSONArray rawArr = (JSONArray) result;

                        // Example: [[a,b],[c]] becomes a, b, null, c, null, and the trailing null
                        // is removed below, giving a, b, null, c. An entry that is not an array
                        // adds no leaders but still adds a null.
                        for (int i = 0; i < rawArr.length(); i++) {
                            JSONArray rankGroup = rawArr.optJSONArray(i);
                            if (rankGroup != null) {
                                for (int j = 0; j < rankGroup.length(); j++) {
                                    JSONObject leader = rankGroup.optJSONObject(j);
                                    list.add(leader);

                                    JSONObject juser = leader.optJSONObject("user");
                                    // Each user is stored before the adapter reloads, because the
                                    // adapter looks users up in Realm by id.
                                    User.createOrUpdate(realm, juser);
                                }
                            }

                            // a null entry is shown as a divider between rank groups
                            list.add(null);
                        }

                        realm.commitTransaction();

                        if (list.size() > 0) {
                            // Drops the divider after the last group; the list is non-empty
                            // whenever the server returned at least one entry.
                            list.remove(list.size() - 1);
                        }

                        progressBar.setVisibility(View.GONE);
                        adapter.reloadData(list);

                        RealmLogger.closeRealm(realm);
                    }
                }
            });
        }
    }

    /**
     * A reconnect calls query, which does nothing unless the last attempt failed.
     */
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent e) {
        query();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            // No return here: after starting the web view it leaves the switch and returns the
            // superclass's result.
            case R.id.rewards:

                Intent intent = new Intent(this, WebViewActivity.class);
                // The signed-in user's id fills the %s in the redeem URL.
                intent.putExtra(WebViewActivity.INTENT_EXTRA_URL, String.format(CustomNetworkValues.HTTPServerHost() + "/commendation/redeem?id=%s&v=1", Account.getAccount(realm).db.getUser().get_id()));
                startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.leaderboard, menu);

        return super.onCreateOptionsMenu(menu);
    }

}
