/*
 * Lets the user pick a member of a group for a commendation. The group comes from the GROUP_ID
 * intent extra, and its members are listed through GroupUserViewAdapter backed by a group user
 * collection. Typing in the search bar filters that collection on each change. Tapping a row opens
 * CommendationActivity with the chosen user's id, passing THREAD_ID along when present. The
 * activity acts as the collection's query-state delegate to toggle the footer spinner, and it owns
 * a Realm instance opened in onCreate and closed in onDestroy together with the adapter and
 * collection cleanup.
 */
package com.syvavia.Commendation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvavia.App.Analytics;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Group.Users.GroupUserViewAdapter;
import com.syvavia.Models.Group;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Utilities;

import io.realm.Realm;

public class ChooseGroupUserActivity extends BaseActivity implements GroupUserCollection.GroupUserQueryStateDelegate {

    private Realm realm;
    private GroupUserViewAdapter adapter;
    private ProgressBar progressBar;
    private GroupUserCollectionSearchOnlyGroup collection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_group_user);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        ListView listView = (ListView) this.findViewById(R.id.listView);
        // The spinner lives in a list footer, so it shows below the last member while more are
        // loading.
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_progress, null);
        progressBar = (ProgressBar) footer.findViewById(R.id.progressBar);
        // Added before setAdapter and marked not selectable, so taps on the footer never reach
        // onItemClick.
        listView.addFooterView(footer, null, false);
        realm = RealmLogger.getRealmInstance();
        collection = new GroupUserCollectionSearchOnlyGroup();
        // Set before loading starts, so the first query states already reach setQueryState.
        collection.setQueryStateDelegate(this);
        collection.setupAndLoadInitialDataForGroup(Group.findById(realm, this.getIntent().getStringExtra("com.syvavia.eko.GROUP_ID")));
        adapter = new GroupUserViewAdapter(this);
        adapter.setOnlyDisplay(true);
        adapter.setCollection(collection);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer is not selectable, so any clicked position maps to a UserDB row.
                UserDB userDB = (UserDB)adapterView.getItemAtPosition(position);
                Intent intent = new Intent(ChooseGroupUserActivity.this, CommendationActivity.class);
                intent.putExtra("com.syvavia.eko.USER_ID", userDB.get_id());
                String threadId = getIntent().getStringExtra("com.syvavia.eko.THREAD_ID");
                // The thread id is forwarded only when present, and CommendationActivity uses it
                // to choose between a thread commendation and a standalone one.
                if (threadId != null) intent.putExtra("com.syvavia.eko.THREAD_ID", threadId);
                ChooseGroupUserActivity.this.startActivity(intent);
                Analytics.getInstance().sendEvent(getString(R.string.commendation_user_selected));
            }
        });

        final EditText searchBar = (EditText)this.findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each text change runs a new search, including changes that clear the field.
                ChooseGroupUserActivity.this.collection.search(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final View searchBarContainer = findViewById(R.id.searchBarContainer);
        // Tapping anywhere in the container focuses the field and opens the keyboard.
        searchBarContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                searchBar.requestFocus();
                Utilities.showKeyboard(searchBar);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases this activity's Realm and tells the adapter and collection to stop their work.
        RealmLogger.closeRealm(realm);
        adapter.cleanUp();
        collection.cleanUp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also runs for the toolbar's home button, since onOptionsItemSelected routes home here.
        Analytics.getInstance().sendEvent(getString(R.string.thread_commendation_cancelled));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void setQueryState(QueryState queryState) {
        // Any state other than Querying hides the spinner.
        if (queryState == QueryState.Querying) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
