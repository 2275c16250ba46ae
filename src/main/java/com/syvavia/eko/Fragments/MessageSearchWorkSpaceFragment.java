/*
 * Runs a search scoped to one group. Each change of the search bar text starts a
 * MessageSearchResults search in that group, and the results fill a SearchWorkSpaceAdapter.
 * Tapping a result opens a thread, a group or a message. setGroup must be called before
 * onCreateView, which reads the group's name for the hint. The search controller lives from
 * onResume to onPause, and the adapter from onCreate to onDestroy. A background image is
 * transparent and cancels the search through the delegate while the bar is empty, and turns white
 * once text is typed.
 */
package com.syvavia.eko.Fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.MessageSearchResults;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Thread.SearchThreadResultActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.adapter.SearchWorkSpaceAdapter;
import com.syvavia.eko.intent.OpenThreadIntent;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MessageSearchWorkSpaceFragment extends ListFragment {
    private static final String TAG = "MESSAGE_SEARCH_WORKSPACE_FRAGMENT";
    public static final String FRAGMENT_TAG = "com.syvavia.eko.MESSAGE_SEARCH_WORKSPACE_FRAGMENT";

    private OnSearchResultDelegate delegate;
    protected EditText searchBar;
    private ImageView searchBackground;
    private ImageView clearSearch;
    private View progressBar;
    private TextView emptyView;
    /**
     * Set on the first non-empty text, so afterTextChanged makes the background white once rather
     * than on every keystroke. It is reset when the bar is emptied.
     */
    private boolean alreadyChangedBackground;
    /**
     * onCreateView dereferences group.db, so this must be set before the view is created.
     */
    private Group group;

    private MessageSearchResults searchController;
    private SearchWorkSpaceAdapter adapter;

    public MessageSearchWorkSpaceFragment() {
        // Required empty public constructor
    }

    public static MessageSearchWorkSpaceFragment newInstance() {
        MessageSearchWorkSpaceFragment fragment = new MessageSearchWorkSpaceFragment();
        return fragment;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setDelegate(OnSearchResultDelegate delegate) {
        this.delegate = delegate;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so it outlives view recreation; it is released in
        // onDestroy.
        adapter = new SearchWorkSpaceAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_universal_search, container, false);

        searchBar = (EditText) rootView.findViewById(R.id.searchBar);
        searchBar.setHint(String.format(getString(R.string.search_workspace), group.db.getName()));

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        TextView cancelSearch = (TextView) rootView.findViewById(R.id.cancelSearch);
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null)
                    delegate.cancelSearch();
            }
        });

        searchBackground = (ImageView) rootView.findViewById(R.id.searchBackground);
        clearSearch = (ImageView) rootView.findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearch();
            }
        });
        progressBar = rootView.findViewById(R.id.progressBar);

        searchBar.requestFocus();
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every text change calls search, including a change to empty, which clears the
                // list instead of querying.
                search(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                clearSearch.setVisibility(editable.length() == 0? View.INVISIBLE: View.VISIBLE);
                // Emptying the bar restores the transparent, tap-to-cancel background and hides
                // any "no results" text.
                if (editable.length() == 0) {
                    setBackgroundTransparent(true);
                    alreadyChangedBackground = false;

                    if (getView() != null) {
                        TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);
                        if (emptyView != null) emptyView.setVisibility(View.GONE);
                    }
                } else if (!alreadyChangedBackground) {
                    alreadyChangedBackground = true;
                    setBackgroundTransparent(false);
                }
            }
        });

        setListAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Utilities.showKeyboard(searchBar);
        // A bar restored with text keeps the white background; an empty one gets the tap-to-cancel
        // transparent one.
        setBackgroundTransparent(searchBar.getText().length() == 0);

        // A new controller is made on each resume, unless a restored search already made one, and
        // the previous one is cleaned up in onPause.
        if (searchController == null) searchController = new MessageSearchResults();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.hideKeyboard(searchBar);
        // The controller is nulled so that onResume, or a search typed before it, makes a new one.
        searchController.cleanUp();
        searchController = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter.cleanUp();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MessageSearchResults.SearchResult result = (MessageSearchResults.SearchResult) l.getItemAtPosition(position);
        Intent intent;
        Activity activity = getActivity();

        // A result without a thread is a group hit. Fast-chat groups open their general discussion
        // thread, and other groups open GroupActivity. A thread hit opens
        // SearchThreadResultActivity with the thread id, plus the message id when the hit is a
        // message.
        if (result.thread == null) {
            GroupDB group = result.group;

            if (GroupType.FAST_CHAT_GROUPS.contains(group.getGroupType())) {
                // The realm is opened only to look up the discussion thread's id, and it is closed
                // once the intent holds that id.
                Realm realm = RealmLogger.getRealmInstance();
                ThreadDB discussionThread = Group.getGeneralDiscussionThread(realm, group.get_id());
                intent = new OpenThreadIntent(activity).withId(discussionThread.get_id());

                RealmLogger.closeRealm(realm);
            } else {
                intent = new Intent(activity, GroupActivity.class);
                intent.putExtra("com.syvavia.eko.GROUP_ID", group.get_id());
            }
        } else {
            intent = new Intent(activity, SearchThreadResultActivity.class);
            intent.putExtra("com.syvavia.eko.THREAD_ID", result.thread.get_id());

            if (result.message != null) {
                intent.putExtra("com.syvavia.eko.MESSAGE_ID", result.message.get_id());
            }
        }

        getActivity().startActivity(intent);
    }

    private void search(String query) {
        if (query.length() == 0) {
            clearAdapter();
        } else {
            // Forced white here too, since search may run before afterTextChanged has updated the
            // background.
            setBackgroundTransparent(false);
            progressBar.setVisibility(View.VISIBLE);

            // Each callback replaces the whole list and hides the progress bar, whatever done is.
            // A restored search bar fires this before onResume has made the controller.
            if (searchController == null) searchController = new MessageSearchResults();
            searchController.performSearch(query, group, new MessageSearchResults.SearchResultCallback() {
                @Override
                public void progress(String error, ArrayList<MessageSearchResults.SearchResult> results, boolean done) {
                    // The bar was cleared while this search ran: its empty list stays.
                    if (searchBar.getText().length() == 0) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    // An empty result shows the no-results text formatted with the current bar
                    // contents, and the adapter is still emptied below.
                    if (results.size() == 0) {
                        emptyView.setText(String.format(getString(R.string.no_results), searchBar.getText()));
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.GONE);

                    setMessageResults(results);
                }
            });
        }
    }

    private void setMessageResults(List<MessageSearchResults.SearchResult> results) {
        // Notifications are off during clear and addAll so the list redraws once.
        // ArrayAdapter.notifyDataSetChanged turns them back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();

        adapter.addAll(results);
        adapter.notifyDataSetChanged();
    }

    private void setBackgroundTransparent(final boolean show) {
        // The listener is replaced on each call and captures show, so a tap cancels the search
        // only while the background is transparent.
        searchBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (show && delegate != null)
                    delegate.cancelSearch();
            }
        });

        if (show) searchBackground.setImageResource(R.color.Transparent_OVERNINETHOUSAND);
        else searchBackground.setImageResource(R.color.White);
    }

    private void clearSearch() {
        // Clearing the text fires the TextWatcher, which calls search("") to empty the list and
        // restores the transparent background.
        searchBar.getText().clear();
    }

    protected void clearAdapter() {
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the host to close the search; called from the cancel label and from taps on
     * the transparent background.
     */
    public interface OnSearchResultDelegate {
        void cancelSearch();
    }

}
