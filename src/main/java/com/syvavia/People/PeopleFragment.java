/*
 * Shows the network's users in a sticky-header list with a search header, a footer spinner for
 * paging and an invite overlay. onActivityCreated builds the UserCollection and PeopleAdapter from
 * the hosting activity's Realm. onStart then creates the search helper, subscribes to QueryState
 * events, loads the first page and listens for Realm changes, and onStop undoes this and sets
 * stopped. Typing two or more characters switches the adapter to search results and pauses paging
 * through the shared showingFilteredResults flag; shorter text or cancelling returns the adapter
 * to its unfiltered data through showFilteredResults(null).
 */
package com.syvavia.People;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavia.App.Analytics;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.UserCollection;
import com.syvavia.Collections.UserSearchResults;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Home.RealmProvider;
import com.syvavia.Models.Account;
import com.syvavia.Models.UserDB;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PeopleFragment extends Fragment implements HomeActivity.OnTabReselectListener, HomeActivity.OnTabSelectedListener, PeopleAdapter.IconClickListener {
    private static final String TAG = "PEOPLE_FRAGMENT";

    private static final String SCREEN_LABEL = "People";

    private StickyListHeadersListView listView;
    private TextView mEmptyView;
    private ProgressBar progressBar;
    private View inviteView;

    private PeopleAdapter adapter;

    /**
     * True while the adapter shows search results. onScroll then skips paging and refreshView
     * skips its reload, so a Realm change cannot overwrite the results.
     */
    private volatile boolean showingFilteredResults = false;

    /**
     * True from onStop until the next onStart. It makes setFooter and refreshView do nothing and
     * suppresses the error dialog in onIconClick.
     */
    private boolean stopped;

    private Realm realm;
    private UserCollection collection;
    private RealmChangeListener realmChangeListener;
    private UserSearchResults userSearchResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_people, container, false);

        mEmptyView = rootView.findViewById(R.id.emptyView);
        listView = rootView.findViewById(R.id.listView);
        listView.setAreHeadersSticky(false);

        // The header is inflated without a parent because addHeaderView below attaches it, making
        // it list position 0 so it scrolls away with the rows.
        View header = inflater.inflate(R.layout.header_search_bar_people, null, false);
        final View searchBarAndInviteButton = header.findViewById(R.id.searchBarAndInviteButton);
        final View searchBarExpanded = header.findViewById(R.id.searchBarExpanded);

        final EditText searchBar = header.findViewById(R.id.searchBar);
        // Tapping the collapsed bar reveals the expanded search field, focuses it and opens the
        // keyboard.
        searchBarAndInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    searchBarExpanded.setVisibility(View.VISIBLE);
                    searchBar.requestFocus();
                    Utilities.showKeyboard(searchBar);
            }
        });

        TextView inviteButton = header.findViewById(R.id.inviteContact);
        inviteButton.setTextColor(CustomNetworkValues.AccentColor());
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               routeToInvitePage();
            }
        });

        // The invite button shows only when the network settings allow it and the domain string
        // resource is empty.
        boolean inviteEnabled = (CustomNetworkValues.showInviteButton() &&
                TextUtils.isEmpty(getResources().getString(R.string.domain)));
        inviteButton.setVisibility(inviteEnabled ? View.VISIBLE : View.GONE);

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                // Zero or one character restores the unfiltered list and cancels any pending
                // search. For example, "a" shows all users, while "ab" starts a search.
                if (s.length() <= 1) {
                    showingFilteredResults = false;
                    adapter.showFilteredResults(null);
                    userSearchResults.cancelSearch();
                    mEmptyView.setVisibility(View.INVISIBLE);
                } else {
                    // The callback captures s, so the no-results message names the text that
                    // started this search.
                    userSearchResults.search(s.toString(), new UserSearchResults.UserSearchResultCallback() {
                        @Override
                        public void onResult(String error, List<UserDB> results) {
                            // On error the list keeps whatever it showed before.
                            if (!TextUtils.isEmpty(error)) {
                                Log.e(TAG, "ERROR searching users: " + error);
                            } else {
                                showingFilteredResults = true;
                                adapter.showFilteredResults(results);
                                if (results.isEmpty()) {
                                    mEmptyView.setText(getString(R.string.no_results, s));
                                    mEmptyView.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        View clearSearchButton = header.findViewById(R.id.clearSearch);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with length 0, which restores the
                // unfiltered list while the expanded bar stays open.
                searchBar.getText().clear();
            }
        });

        View cancelSearchButton = header.findViewById(R.id.cancelSearch);
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Besides clearing, as the clear button does, cancel also collapses the field and
                // reloads the unfiltered list.
                searchBar.getText().clear();
                showingFilteredResults = false;
                searchBarExpanded.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.INVISIBLE);
                refreshView();
            }
        });
        // The header is added as selectable, so its taps reach onItemClick, which ignores it
        // because it has no user id tag.
        listView.addHeaderView(header, null, true);

        View footer = inflater.inflate(R.layout.footer_progress, null, false);
        progressBar = footer.findViewById(R.id.progressBar);
        // The footer is not selectable. Its spinner is shown and hidden only by setFooter.
        listView.addFooterView(footer, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The user id is read from the row view's tag, so PeopleAdapter must store it
                // under this key. The search header row has none and opens nothing.
                String uid = (String)view.getTag(R.integer.people_view_user_id);
                if (uid != null)
                    UserProfileActivity.startInstance(getActivity(), uid);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any change in scroll state, even a fling ending, hides the keyboard.
                Utilities.hideKeyboard(getView());
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // don't load more users while search results are shown
                if (!showingFilteredResults) {
                    // Pages when the last row is visible. For example, first 10 plus visible 5
                    // equals total 15, so it loads more. The header and footer count in
                    // totalItemCount. The visibleItemCount check avoids loading before layout,
                    // when all three values are 0.
                    if ((visibleItemCount > 0) &&
                            (firstVisibleItem + visibleItemCount == totalItemCount)) {

                        collection.loadMoreUsers();
                    }
                }
            }
        });

        inviteView = rootView.findViewById(R.id.inviteView);
        // Having a click listener makes the invite view consume taps, so they do not fall through
        // to the views behind it.
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consumes clicks without further action
            }
        });

        final View inviteButtonWhenNoUsers = rootView.findViewById(R.id.inviteButton);
        inviteButtonWhenNoUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               routeToInvitePage();
            }
        });

        final View inviteText = rootView.findViewById(R.id.inviteText);
        inviteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routeToInvitePage();
            }
        });

        final View inviteInfo = rootView.findViewById(R.id.inviteInfo);
        inviteInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routeToInvitePage();
            }
        });

        return rootView;
    }

    /**
     * Builds the invite page address by formatting the current user's id into INVITE_URL and opens
     * it in WebViewActivity, passing INVITE_DONE_URL as the done address. Nothing happens when
     * there is no current user or the user has no id.
     */
    private void routeToInvitePage() {
            Account account = Account.getAccount(realm);
            UserDB currentUser = account.db.getUser();
            boolean hasUserId = currentUser != null && currentUser.get_id() != null;
            if (hasUserId) {
                String inviteUrl = String.format(INVITE_URL, currentUser.get_id());
                Intent intent = new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("com.syvavia.eko.URL", inviteUrl)
                        .putExtra("com.syvavia.eko.TITLE", getString(R.string.register_for_eko))
                        .putExtra("com.syvavia.eko.DONE_URL", INVITE_DONE_URL);
                startActivity(intent);
            }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The realm, collection and adapter exist only when the host is a RealmProvider, and
        // onStart and onStop use all three.
        if (getActivity() instanceof RealmProvider) {
            realm = ((RealmProvider) getActivity()).getRealm();
            collection = new UserCollection();
            adapter = new PeopleAdapter(getActivity(), realm, collection);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new search helper is created on every start and bound to the current realm.
        userSearchResults = new UserSearchResults(realm);

        // The fragment subscribes before the initial load, so onEventMainThread can receive the
        // QueryState that the load reports.
        collection.queryStateEventBus.register(this);
        collection.setupAndLoadInitialData(realm);
        adapter.setIconClickListener(this);

        // Every Realm change reloads the list, except while stopped or while showing search
        // results.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                refreshView();
            }
        };
        realm.addChangeListener(realmChangeListener);
        stopped = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // hide keyboard
        Utilities.hideKeyboard(getView());

        // show the contact list
        refreshView();

        // show the invite view accordingly
        inviteView.setVisibility(ContactsManager.getNetworkHasNoOtherUsers() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Teardown mirrors onStart: unsubscribe, release the collection, remove the Realm
        // listener, then mark the fragment stopped.
        collection.queryStateEventBus.unregister(this);
        collection.cleanUp();
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
        stopped = true;
    }

    /**
     * Receives QueryState events from the collection's bus while the fragment is registered, from
     * onStart to onStop.
     */
    public void onEventMainThread(QueryState state) {
        setFooter(state);
    }

    /**
     * Querying shows the spinner. NoItems shows the invite overlay only when the network has no
     * other users. Any other state hides both.
     */
    public void setFooter(final QueryState state) {
        if (!stopped) {
            progressBar.setVisibility(state == QueryState.Querying ? View.VISIBLE : View.GONE);
            boolean showInviteView = ContactsManager.getNetworkHasNoOtherUsers();
            inviteView.setVisibility(state == QueryState.NoItems && showInviteView ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts to the UI thread a call that switches the adapter back to its unfiltered data.
     */
    public void refreshView() {
        if (!stopped && !showingFilteredResults) {
            Utilities.runOnUIThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    adapter.showFilteredResults(null);
                }
            });
        }
    }

    @Override
    public void onIconClick(String userId) {
        // Empty ids are ignored. On failure while visible, the error is shown in a dialog.
        // Otherwise the filter flag is cleared and the list reloads, which refreshView skips when
        // stopped.
        if (!TextUtils.isEmpty(userId)) {
            ContactsManager.toggleContact(userId, new CallbackWithError() {
                @Override
                public void run(boolean success, String err) {
                    if (!success && !stopped) {
                        ErrorDialogFragment.newInstance(err)
                                .show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
                    } else {
                        showingFilteredResults = false;
                        refreshView();
                    }
                }
            });
        }
    }

    /**
     * Both addresses are built once, when the class loads, from the network settings.
     */
    public static final String INVITE_URL = CustomNetworkValues.HTTPServerHost() + CustomNetworkValues.inviteUrl();
    public static final String INVITE_DONE_URL = CustomNetworkValues.HTTPServerHost() + "/invite/done";

    @Override
    public boolean onTabReselect() {
        // Reselecting the tab scrolls back to the top, to the search header.
        listView.smoothScrollToPosition(0);
        return false;
    }

    @Override
    public void onTabSelect() { Analytics.getInstance().sendScreen(SCREEN_LABEL); }
}
