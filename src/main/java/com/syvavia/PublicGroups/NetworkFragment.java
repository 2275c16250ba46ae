/*
 * Shows the public groups of the current network as a list, with a cover photo header and a status
 * footer. The host activity supplies a Realm in onActivityCreated. onStart loads the network
 * cover, builds a fresh GroupCollection set to public groups, wraps it in a PublicGroupViewAdapter
 * and registers a Realm change listener. onStop removes that listener and cleans up the
 * collection. The footer is updated from two places: the collection reports query state through
 * setQueryState, and Realm changes re-run setFooter with the last known state so the group count
 * is checked again.
 */
package com.syvavia.PublicGroups;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavia.App.Analytics;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupCollection;
import com.syvavia.Commendation.LeaderboardActivity;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Home.RealmProvider;
import com.syvavia.Models.Account;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.NetworkDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DefaultPlaceholder;
import com.syvavia.eko.Utils.GlideUtil;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Utils.WindowSize;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class NetworkFragment extends ListFragment implements HomeActivity.OnTabReselectListener, HomeActivity.OnTabSelectedListener, GroupCollection.GroupCollectionQueryStateDelegate {

    private static final String TAG = "NETWORK_FRAGMENT";
    private static final String SCREEN_LABEL = "Network";
    private GroupCollection collection;
    private Realm realm;
    private ImageView coverPhoto;
    private ProgressBar footerProgressBar;
    private View footerTutorial;
    /**
     * Holds the last state and group count passed to setFooter, so it can skip work when neither
     * has changed. Starts as NotQuerying with a count of zero.
     */
    private QueryState lastQueryState = QueryState.NotQuerying;
    private volatile int lastGroupCount;
    private RealmChangeListener realmChangeListener;

    // Setup methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_network, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header and footer are added in this method while the list has no adapter. The real
        // adapter is only set in onStart.
        setListAdapter(null);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View header = inflater.inflate(R.layout.header_network, null, false);
        this.coverPhoto = (ImageView)header.findViewById(R.id.coverPhoto);
        coverPhoto.getLayoutParams().height = WindowSize.getCoverPhotoHeight(getActivity());
        // Passing false for isSelectable makes the header unclickable, so taps on it never reach
        // onListItemClick.
        getListView().addHeaderView(header, null, false);

        // The leaderboard link is made visible, tinted with the accent color and set to open
        // LeaderboardActivity only when commendations are enabled.
        if (CustomNetworkValues.commendationsEnabled()) {
            TextView leaderboard = (TextView) header.findViewById(R.id.leaderboard);
            leaderboard.setTextColor(CustomNetworkValues.AccentColor());
            leaderboard.setVisibility(View.VISIBLE);
            leaderboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityOpeningIntent = new Intent(getActivity(), LeaderboardActivity.class);
                    startActivity(activityOpeningIntent);
                }
            });
        }

        // The footer holds both a progress bar and an empty-list message, which setFooter switches
        // between. Its title is hidden and its subtitle is set to the public groups text.
        View footer = inflater.inflate(R.layout.footer_home, getListView(), false);
        this.footerProgressBar = (ProgressBar)footer.findViewById(R.id.progressBarFooter);
        this.footerTutorial = footer.findViewById(R.id.tutorial);
        footer.findViewById(R.id.title).setVisibility(View.GONE);
        ((TextView)footer.findViewById(R.id.subtitle)).setText(R.string.public_groups_message);
        getListView().addFooterView(footer, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof RealmProvider) {
            // onStart uses this realm directly, so the host activity is expected to implement
            // RealmProvider.
            realm = ((RealmProvider)getActivity()).getRealm();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cover photo is only loaded when the account has a network record; otherwise the
        // header keeps what the layout shows.
        NetworkDB networkDB = Account.getAccount(realm).db.getNetwork();
        if (networkDB != null) setNetworkData(networkDB);
        // A new collection and adapter are built on every start, since onStop cleans up the
        // previous collection. publicGroups is set before setupAndLoadInitialData runs.
        collection = new GroupCollection();
        collection.setQueryStateDelegate(this);
        PublicGroupViewAdapter adapter = new PublicGroupViewAdapter(getActivity(), collection);
        adapter.setRealm(realm);
        setListAdapter(adapter);
        collection.publicGroups = true;
        collection.setupAndLoadInitialData(realm);
        // Realm changes can alter the group count without any change in query state, so the
        // listener re-runs setFooter with the last state.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                setFooter(lastQueryState); // Update footer visibility
            }
        };
        realm.addChangeListener(realmChangeListener);
        // Called once by hand so the footer matches the data already loaded, before any Realm
        // change arrives.
        realmChangeListener.onChange();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utilities.hideKeyboard(getView());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener added in onStart. Start and stop must stay paired, because each
        // start adds a new listener.
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
        collection.cleanUp();
    }

    // View methods
    private void setNetworkData(NetworkDB networkDB) {
        GlideUtil.load(getActivity(), networkDB.getCover_photo()).placeholder(DefaultPlaceholder.getCoverPhoto(getResources())).centerCrop().into(coverPhoto);
    }

    // Click methods
    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // With a header attached, l.getAdapter() is the header-wrapping adapter, so positions
        // count the header: pos 1 maps to collection index 0.
        GroupDB groupDB = (GroupDB)l.getAdapter().getItem(pos);
        String groupId = groupDB.get_id();
        // Clicking a row whose group has no id does nothing.
        if (groupId != null) {
            Intent openingIntent = new Intent(getActivity(), GroupActivity.class);
            openingIntent.putExtra("com.syvavia.eko.GROUP_ID", groupId);
            startActivity(openingIntent);
        }
    }

	/* Interface implementation */

    @Override
    public boolean onTabReselect() {
        getListView().smoothScrollToPosition(0);
        return false;
    }

    @Override
    public void onTabSelect() {
        // The screen view is reported each time the tab is selected.
        Analytics.getInstance().sendScreen(SCREEN_LABEL);
    }

    // Private methods
    private void setFooter(QueryState queryState) {
        // Skips all view updates unless the state or the group count changed since the last call.
        // The count must be compared too, because Realm changes pass in the previous state.
        if (lastQueryState == queryState && lastGroupCount == collection.groupCount()) return;
        boolean empty = collection.groupCount() == 0;
        // Querying with zero groups shows only the spinner, while Querying with 5 groups hides
        // both views because rows are on screen. NotQuerying or Failed shows the empty message
        // only when the count is zero.
        switch (queryState) {
            case Querying:
                footerProgressBar.setVisibility(empty ? View.VISIBLE : View.GONE);
                footerTutorial.setVisibility(View.GONE);
                break;
            case NotQuerying:
            case Failed:
                footerProgressBar.setVisibility(View.GONE);
                footerTutorial.setVisibility(empty ? View.VISIBLE : View.GONE);
                break;
        }
        lastQueryState = queryState;
        lastGroupCount = collection.groupCount();
    }

    @Override
    public void setQueryState(QueryState queryState) {
        setFooter(queryState);
    }
}
