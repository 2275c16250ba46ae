/*
 * Runs a message search as the user types and lists the results, then opens the chosen result.
 * Each text change goes to search, which passes the query to a MessageSearchResults controller;
 * its progress callbacks replace the contents of a UniversalSearchViewAdapter. The controller is
 * created on resume (or on demand) and released on pause. The backdrop is translucent while the
 * bar is empty, and tapping it then cancels through the delegate; it turns white once there is
 * text. A group hit opens the group or its general discussion thread, and a thread hit opens the
 * search result view.
 */
package com.syvavia.Home;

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
import com.syvavia.eko.intent.OpenThreadIntent;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MessageSearchFragment extends ListFragment {

	private static final String TAG = "MESSAGE_SEARCH_FRAGMENT";

	public static final String FRAGMENT_TAG = "com.syvavia.eko.MESSAGE_SEARCH_FRAGMENT";

	protected EditText searchBar;
	private OnSearchResultDelegate delegate;
	private ImageView searchBackground;
	private UniversalSearchViewAdapter adapter;
	private ImageView clearSearch;
	private TextView emptyView;
	private MessageSearchResults searchController;
	private View progressBar;
	/**
	 * Set once the backdrop has turned white for the current non-empty text, so later keystrokes
	 * skip that work; reset when the bar empties.
	 */
	private boolean alreadyChangedBackground;


	/**
	 * Called by the cancel button and by taps on the translucent backdrop, so the host can close
	 * the search.
	 */
	public interface OnSearchResultDelegate{
		public void cancelSearch();
	}

	public void setDelegate(OnSearchResultDelegate delegate){
		this.delegate = delegate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate rather than onCreateView, so one adapter serves every recreation of
		// the view until onDestroy cleans it up.
		adapter = new UniversalSearchViewAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_universal_search,
										container, false);
		searchBar = (EditText) view.findViewById(R.id.searchBar);
		searchBar.setHint(R.string.search_hint_messages);
		emptyView = (TextView) view.findViewById(R.id.emptyView);
		TextView cancel = (TextView) view.findViewById(R.id.cancelSearch);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(delegate != null){
					delegate.cancelSearch();
				}
			}
		});

		searchBackground = (ImageView) view.findViewById(R.id.searchBackground);

		clearSearch = (ImageView) view.findViewById(R.id.clearSearch);
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearch();
			}
		});

		progressBar = view.findViewById(R.id.progressBar);

		// Each keystroke runs a search in onTextChanged, while afterTextChanged only updates the
		// clear button, the backdrop and the empty message.
		searchBar.requestFocus();
		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {
				search(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
				clearSearch.setVisibility(s.length() == 0 ? View.INVISIBLE
						: View.VISIBLE);

				// An emptied bar returns to the translucent backdrop and hides the no-results
				// text.
				if(s.length() == 0){
					setBackgroundTransparent(true);
					alreadyChangedBackground = false;
					TextView emptyView = null;
					if(getView() != null && (emptyView = (TextView)getView().findViewById(R.id.emptyView)) != null){
						emptyView.setVisibility(View.GONE);
					}
				}else if(!alreadyChangedBackground){
					alreadyChangedBackground = true;
					setBackgroundTransparent(false);
				}
			}
		});

		setListAdapter(adapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utilities.showKeyboard(searchBar);
		// Restores the backdrop that matches any text left in the bar.
		setBackgroundTransparent(searchBar.getText().length() == 0);
		// A new controller is created on each resume, unless a restored search already made one,
		// and paired with cleanUp in onPause.
		if (searchController == null) searchController = new MessageSearchResults();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume always runs before onPause, so the controller is set here; clearing it makes
		// the next resume build a fresh one.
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
		MessageSearchResults.SearchResult data =
				(MessageSearchResults.SearchResult) l.getItemAtPosition(position);
		Activity activity = getActivity();
		Intent intent;
		// A result without a thread is a group hit. Fast chat groups go straight to their general
		// discussion thread, and other groups open the group screen.
		if (data.thread == null)
		{
			GroupDB group = data.group;
			if(GroupType.FAST_CHAT_GROUPS.contains(group.getGroupType())) {
				// fast chat. direct to general discussion
				Realm realm = RealmLogger.getRealmInstance();
				ThreadDB thread = Group.getGeneralDiscussionThread(realm, group.get_id());
				intent = new OpenThreadIntent(activity)
					.withId(thread.get_id());
				RealmLogger.closeRealm(realm);
			}
			else {
				// regular chat. direct to group activity
				intent = new Intent(activity, GroupActivity.class);
				intent.putExtra("com.syvavia.eko.GROUP_ID", group.get_id());
			}
		}
		else
		{
			// A thread hit opens the result view on that thread, with the matching message id
			// added when one exists.
			intent = new Intent(activity, SearchThreadResultActivity.class);
			intent.putExtra("com.syvavia.eko.THREAD_ID", data.thread.get_id());
			if (data.message != null)
				intent.putExtra("com.syvavia.eko.MESSAGE_ID", data.message.get_id());
		}

		getActivity().startActivity(intent);
	}

	private void search(String query)
	{
		if (query.length() == 0)
		{
			clearAdapter();
		}
		else
		{
			setBackgroundTransparent(false);
			progressBar.setVisibility(View.VISIBLE);
			// A restored search bar fires this before onResume has made the controller.
			if (searchController == null) searchController = new MessageSearchResults();
			// Each progress call replaces the whole list with the results passed to it, so partial
			// and final results are shown the same way.
			searchController.performSearch(query, null, new MessageSearchResults.SearchResultCallback() {
				@Override
				public void progress(String query, ArrayList<MessageSearchResults.SearchResult> results, boolean done) {
					// The bar was cleared while this search ran: its empty list stays.
					if (searchBar.getText().length() == 0) {
						progressBar.setVisibility(View.GONE);
						return;
					}
					// For no results, the message includes the current text of the bar; for
					// example, the query "abc" is formatted into the no_results string.
					if(results.size() == 0){
						emptyView.setText(String.format(getString(R.string.no_results), searchBar.getText()));
						emptyView.setVisibility(View.VISIBLE);
					}else{
						emptyView.setVisibility(View.GONE);
					}
					progressBar.setVisibility(View.GONE);
					setMessageResults(results);
				}
			});
		}
	}

	private void setMessageResults(List<MessageSearchResults.SearchResult> results){
		// Change notification is switched off, so clear and addAll do not each redraw; the single
		// notifyDataSetChanged at the end updates the list once.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(results);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A new listener captures the show flag on each call: taps on the backdrop cancel the search
	 * only while it is translucent, and they do nothing while it is white.
	 */
	private void setBackgroundTransparent(final boolean show){
		searchBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(show && delegate != null){
					delegate.cancelSearch();
				}
			}
		});
		if(show){
			searchBackground.setImageResource(R.color.Transparent_OVERNINETHOUSAND);
		}else{
			searchBackground.setImageResource(R.color.White);
		}
	}

	private void clearSearch(){
		// Emptying the text fires the TextWatcher, which clears the list through search and resets
		// the backdrop.
		searchBar.getText().clear();
	}

	protected void clearAdapter()
	{
		adapter.clear();
		adapter.notifyDataSetChanged();
	}
}
