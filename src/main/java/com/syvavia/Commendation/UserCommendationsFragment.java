/*
 * Shows one user's commendations as a list below a header of scores. The score object passed in by
 * the activity as a JSON string is parsed in onCreate. The header gets one row per commendation
 * type known to the local Realm, showing the score stored under that type's name, plus the sent,
 * other and total figures. On each resume the fragment registers for session events and calls
 * commendation.getAllForUser with the user id and the score object's "key" value. The results are
 * saved to Realm in one transaction and then fill the list adapter. Tapping a row opens a detail
 * dialog, and tapping an avatar opens the sender's profile.
 */
package com.syvavia.Commendation;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.CommendationDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.R;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the list of commendations for a given user.
 */
public class UserCommendationsFragment extends Fragment implements UserCommendationsViewAdapter.AvatarClickDelegate {

    /**
     * Argument key for the score object string; the activity writes it and onCreate reads it, both
     * through this constant.
     */
    public static final String INTENT_EXTRA_COMMENDATION_DATA = "com.syvavia.eko.COMMENDATION_TIME_FILTER";
    private static final String TAG = UserCommendationsFragment.class.getSimpleName();
    UserCommendationsViewAdapter adapter;
    JSONObject data;
    boolean queried;
    Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        try {
            // If parsing fails, the stack trace is printed and data stays null.
            data = new JSONObject(args.getString(INTENT_EXTRA_COMMENDATION_DATA));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        realm = RealmLogger.getRealmInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_commendations, null);

        ListView listView = (ListView)view.findViewById(R.id.listView);
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.header_user_commendations, null);
        // The type names come from Realm, so the header rows follow whatever types are stored
        // locally.
        ArrayList<String> types = Commendation.commendationTypes(realm);
        for (int i = 0; i < types.size(); i++) {
            String name = types.get(i);
            View item = inflater.inflate(R.layout.commendation_type_header_item, header, false);
            // Capitalises only the first letter; for example, "teamwork" becomes "Teamwork".
            String displayName = name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
            TextView type = (TextView) item.findViewById(R.id.type);
            type.setText(displayName);
            type.setTextColor(Commendation.ColorForType(realm, name));
            TextView score = (TextView) item.findViewById(R.id.score);
            // Inserting at index i places the type rows, in list order, ahead of the children the
            // header layout already has.
            header.addView(item, i);
            // optString returns an empty string for a missing key, so a type with no score in data
            // shows a blank score.
            score.setText(data.optString(name));
            score.setTextColor(CustomNetworkValues.PrimaryColor());
        }

        TextView sentScore = (TextView) header.findViewById(R.id.sentScore);
        TextView otherScore = (TextView) header.findViewById(R.id.otherScore);
        TextView totalScore = (TextView) header.findViewById(R.id.totalScore);
        sentScore.setText(data.optString("sent"));
        otherScore.setText(data.optString("other"));
        totalScore.setText(data.optString("total"));
        sentScore.setTextColor(CustomNetworkValues.PrimaryColor());
        otherScore.setTextColor(CustomNetworkValues.PrimaryColor());
        totalScore.setTextColor(CustomNetworkValues.PrimaryColor());

        // The header is added as not selectable, so it cannot be tapped; it still takes list
        // position 0.
        listView.addHeaderView(header, null, false);

        adapter = new UserCommendationsViewAdapter(getActivity(), realm);
        adapter.setAvatarClickDelegate(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition on the list accounts for the header, so the position maps to
                // the right commendation.
                CommendationDB commendationDB = (CommendationDB) parent.getItemAtPosition(position);
                CommendationDetailDialogFragment.startInstance(commendationDB.get_id(), getFragmentManager());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionConnectedEventBus.getInstance().register(this);
        // Runs on every resume, but the queried guard stops a repeat once a request has gone out.
        query();
    }

    @Override
    public void onPause() {
        super.onPause();
        SessionConnectedEventBus.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    private void query() {
        if (!queried) {
            queried = true;
            // The parameters are the user id argument and the score object's "key" value, which is
            // empty if that key is missing.
            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("commendation.getAllForUser", new Object[] {getArguments().getString("com.syvavia.eko.USER_ID"), data.optString("key")}, new JSONStream.StandardRpcCallback() {
                @Override
                public void error(String errorMessage) {
                    // Clearing the flag lets the next resume or session event retry the request.
                    queried = false;
                }

                @Override
                public void result(Object result) {
                    if (result instanceof JSONArray) {
                        JSONArray array = (JSONArray)result;
                        ArrayList<CommendationDB> arrayList = new ArrayList<>(array.length());
                        // The write uses a separate Realm instance that is opened and closed
                        // inside this callback, not the fragment's field.
                        Realm realm = RealmLogger.getRealmInstance();
                        realm.beginTransaction();
                        for (int i = 0; i < array.length(); i++) {
                            // Every element is created or updated inside the same transaction, so
                            // all of them are saved by the single commit below.
                            Commendation commendation = Commendation.createOrUpdate(realm, array.optJSONObject(i));
                            arrayList.add(commendation.db);
                        }
                        realm.commitTransaction();
                        RealmLogger.closeRealm(realm);
                        // Replaces the whole list with this result, in the order the server
                        // returned it.
                        adapter.setData(arrayList);
                    }
                }
            });
        }
    }

    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent e) {
        query();
    }

    @Override
    public void onClick(String userId) {
        UserProfileActivity.startInstance(getActivity(), userId);
    }
}
