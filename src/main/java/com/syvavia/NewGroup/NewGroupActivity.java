/*
 * Lets the user pick people from a paged list, or from search results, and submit them to create a
 * group. Picked users live in selectedUsers and appear as bubble views at the front of the
 * FlowLayout, ahead of the search bar. Every add or remove clears all bubbles and redraws them, so
 * each bubble's tag stays equal to its list index. Typing two or more characters switches the
 * adapter to search results, and realm changes refresh the full list only while no search is
 * shown. onStart registers the event bus and realm listener, onStop removes them, and onDestroy
 * closes the realm that onCreate opened.
 */
package com.syvavia.NewGroup;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.UserCollection;
import com.syvavia.Collections.UserSearchResults;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Group.GroupViewController;
import com.syvavia.Models.Account;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.CameraGalleryDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.ColorFilters;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.ImageService;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.intent.OpenThreadIntent;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import timber.log.Timber;

public abstract class NewGroupActivity extends BaseActivity implements NewGroupPeopleAdapter.PeopleAdapterOptionProvider, NewGroupPeopleAdapter.IconClickListener
{
	/**
	 * Tag for Log.e calls when a user search fails.
	 */
	private static final String TAG = "NEW_GROUP_ACTIVITY";

	private EditText groupName;
	private EditText searchBar;
	private UserCollection collection;
	private SimpleDraweeView groupCoverPhoto;
	/**
	 * URL of the uploaded cover image, set by the image picker callback. It stays null if nothing
	 * was picked or the upload returned no URL, and is passed unchanged to group creation.
	 */
	private String picture;

	private ScrollView boundedScrollView;
	private ProgressBar progressBar, footerProgressBar, submitProgressBar;
	private TextView createText;
	private NewGroupPeopleAdapter adapter;
	private FlowLayout flowLayout;
	private UserSearchResults userSearchResults;
	/**
	 * Order matches the bubble views at flowLayout positions 0 to size-1, so a bubble's tag is its
	 * index here.
	 */
	private ArrayList<UserDB> selectedUsers = new ArrayList<UserDB>();
	/**
	 * Bubble currently showing its remove button instead of the name, or null when none is.
	 */
	private View selectedBubble;

	private View createGroup;

	private Realm realm;
	private RealmChangeListener realmChangeListener;

    /**
     * Default group type; subclasses may override it, for example to choose by member count.
     */
    protected int getGroupType() {
        return GroupType.Private;
    }

    protected Realm getRealm() {
        return realm;
    }

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.activity_new_group);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		setSupportActionBar(toolbar);

		flowLayout = (FlowLayout) findViewById(R.id.selectedUsers);
		searchBar = (EditText) flowLayout.findViewById(R.id.searchBar);
		// This realm is shared by the search, the adapter, the collection load and group creation,
		// and is closed in onDestroy.
		realm = RealmLogger.getRealmInstance();
		userSearchResults = new UserSearchResults(realm);

		searchBar.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// An empty or one-character query returns to the full list and cancels any pending
				// search. For example, "a" shows everyone, while "ab" starts a search.
				if (s.length() <= 1)
				{
					showingFilteredResults = false;
					adapter.showFilteredResults(null);
					userSearchResults.cancelSearch();
				}
				else
				{
					userSearchResults.search(s.toString(), new UserSearchResults.UserSearchResultCallback()
					{
						@Override
						public void onResult(String errString, List<UserDB> results)
						{
							// On error the current list is left as it was.
							if (!TextUtils.isEmpty(errString))
								Log.e(TAG, "ERROR searching users: " + errString);
							else
							{
								showingFilteredResults = true;
								adapter.showFilteredResults(results);
							}
						}
					});
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		searchBar.requestFocus();

        boundedScrollView = (ScrollView) findViewById (R.id.boundedScrollView);
        // Tapping blank space among the bubbles refocuses the search bar and dismisses any open
        // remove confirm.
        flowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.requestFocus();
                Utilities.showKeyboard(searchBar);
                hideRemoveConfirm();
            }
        });

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		groupCoverPhoto = (SimpleDraweeView) findViewById(R.id.groupCoverPhoto);
		View cameraButton = findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CameraGalleryDialogFragment cameraGalleryDialogFragment = CameraGalleryDialogFragment.newInstance(null);
				cameraGalleryDialogFragment.show(getFragmentManager(), CameraGalleryDialogFragment.FRAG_TAG);
			}
		});

		ImageView cameraIcon = (ImageView) findViewById(R.id.cameraIcon);
		cameraIcon.setColorFilter(ColorFilters.AccentColor());


		groupName = (EditText) findViewById(R.id.groupName);
		collection = new UserCollection();
		// The adapter asks this activity, as option provider, whether each user is selected.
		adapter = new NewGroupPeopleAdapter(this, realm, collection, getReachabilityPermission());
		adapter.setIconClickListener(this);
		adapter.setOptionProvider(this);
		StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.listView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState)
			{
				Utilities.hideKeyboard(getCurrentFocus());
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Pages in more users when the last row is visible and no search is shown. For
				// example, first=5, visible=15, total=20 gives 5+15=20, so loadMoreUsers runs.
				if (!showingFilteredResults && visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount)
					collection.loadMoreUsers();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
			{
				UserDB userDB = (UserDB) adapterView.getItemAtPosition(pos);
				// Self and unreachable users can't be picked. A tap while a remove confirm is open
				// only dismisses it.
				if (new User(realm, userDB).isSelf() || !adapter.isUserReachable(userDB)) {
					Timber.e("User is self or not reachable. No selection.");
				} else {
					if (!hideRemoveConfirm()) {
						selectUser(userDB);
					}
				}
			}
		});

		listView.setAreHeadersSticky(false);
		View footer = LayoutInflater.from(this).inflate(R.layout.footer_progress, null, false);
		footerProgressBar = (ProgressBar) footer.findViewById(R.id.progressBar);
		// The footer can't be selected, and its spinner shows only while the collection is
		// querying (see setFooter).
		listView.addFooterView(footer, null, false);

		listView.setAdapter(adapter);

		createGroup = findViewById(R.id.create);
		// setBackground needs API 16; older versions use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			createGroup.setBackground(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
		else
			createGroup.setBackgroundDrawable(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
		createGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				createGroup();
			}
		});
		createText = (TextView) findViewById(R.id.createText);
		submitProgressBar = (ProgressBar) findViewById(R.id.submitProgressBar);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registering before the initial load lets that load's query state events reach
		// onEventMainThread.
		collection.queryStateEventBus.register(this);
		collection.setupAndLoadInitialData(realm);

		// Any realm change redraws the full list, unless search results are showing.
		realmChangeListener = new RealmChangeListener() {
			@Override
			public void onChange() {
				refreshView();
			}
		};
		realm.addChangeListener(realmChangeListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Utilities.hideKeyboard(getCurrentFocus());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		collection.queryStateEventBus.unregister(this);
		// Only the reference is dropped; the bubble's views keep whatever state they had.
		selectedBubble = null;
		RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		adapter.cleanUp();
		RealmLogger.closeRealm(realm);
	}

	/**
	 * Receives the collection's QueryState events while registered between onStart and onStop.
	 */
	public void onEventMainThread(final QueryState state)
	{
		setFooter(state);
	}

	public void setFooter(final QueryState state)
	{
		// Skipped once the activity is stopped. The spinner is visible only in the Querying state
		// and gone otherwise.
		if (!stopped)
			Utilities.runOnUIThread(this, new Runnable()
			{
				@Override
				public void run()
				{
					footerProgressBar.setVisibility(state == QueryState.Querying ? View.VISIBLE : View.GONE);
				}
			});
	}

	/**
	 * Passing null to showFilteredResults puts the adapter back on the full list, the same as
	 * clearing the search.
	 */
	public void refreshView() {
		if (!stopped && !showingFilteredResults) {
			Utilities.runOnUIThread(this, new Runnable() {
				@Override
				public void run() {
					adapter.showFilteredResults(null);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Only successful picks are handled. The progress bar stays until the file callback runs,
		// and a null URL shows an error dialog unless the activity is stopped.
		if (resultCode == RESULT_OK)
		{
			progressBar.setVisibility(View.VISIBLE);
			ImageService.onImageResult(requestCode, resultCode, imageReturnedIntent, new ImageService.FilePickerCallback()
			{
				@Override
				public void run()
				{
					if (url != null)
						picture = url;
					else if (!stopped) {
						getFragmentManager()
								.beginTransaction()
								.add(ErrorDialogFragment.newInstance(getString(R.string.cannot_upload_image_error)), "com.syvavia.eko.ERROR_DIALOG")
								.commitAllowingStateLoss();
					}
					progressBar.setVisibility(View.GONE);
				}
			}, new ImageService.ThumbnailCallback()
			{
				@Override
				public void run()
				{
					// The local thumbnail is shown as a preview without waiting for the upload
					// URL.
					DraweeController controller = FrescoUtils.draweeControllerForLocalReq(thumbnail, groupCoverPhoto);
					groupCoverPhoto.setController(controller);
					groupCoverPhoto.setVisibility(View.VISIBLE);
				}
			}, this, null);
		}
	}

	/**
	 * With the name field empty, a name is derived from the account's own user followed by the
	 * selected users, in selection order.
	 */
	protected String createGroupName() {
		String name = groupName.getText().toString();
		if (TextUtils.isEmpty(name)) {
			List<UserDB> users = new ArrayList<>();
			users.add(Account.getAccount(realm).db.getUser());
			users.addAll(selectedUsers);
			name = GroupViewController.createGroupName(users);
		}
		return name;
	}

	protected List<UserDB> getSelectedUsers() {
		return selectedUsers;
	}

	/**
	 * With nothing selected, only an error is shown. Otherwise the button is disabled behind a
	 * spinner, and here only the cancel callback restores it.
	 */
	private void createGroup() {
		if (selectedUsers.size() == 0) {
			searchBar.setError(getString(R.string.empty_error));
		} else {
			createText.setVisibility(View.GONE);
			submitProgressBar.setVisibility(View.VISIBLE);
			createGroup.setEnabled(false);
			createGroup.setAlpha(0.8f);
			GroupViewController.createGroup(realm, getGroupType(), createGroupName(), selectedUsers, picture, false, new GroupViewController.CallbackWithErrorAndGroupIdCompat(this) {
				@Override
				protected void onCancelCreateGroupCompat()
				{
					createGroup.setEnabled(true);
					createGroup.setAlpha(1f);
					createText.setVisibility(View.VISIBLE);
					submitProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Fast chat types open the group's general discussion thread, and other types open the group
	 * screen with the id extra. This activity finishes in both cases.
	 */
	protected void navigateToGroup(String groupId) {
		if (GroupType.FAST_CHAT_GROUPS.contains(getGroupType())) {
			ThreadDB discussionThread = Group.getGeneralDiscussionThread(realm, groupId);
			Intent intent = (new OpenThreadIntent(this)).withId(discussionThread.get_id());
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("com.syvavia.eko.GROUP_ID", groupId);
			startActivity(intent);
		}

		finish();
	}

	@Override
	public boolean isUserSelected(UserDB userDB)
	{
		// Users are matched by _id, not by object identity.
		return indexOfSelectedUser(userDB) > -1;
	}

	@Override
	public void onIconClick(String userId) {
		UserDB userDB = User.findById(realm, userId);
		// This is the same rule as a list tap, but reachability comes from the user's team
		// permission rather than from the adapter.
		if (new User(realm, userDB).isSelf() || !userDB.isReachabilityPermissionTeam()) {
			Timber.e("User is self or not reachable. No selection.");
		} else {
			if (!hideRemoveConfirm()) {
				showingFilteredResults = false;
				selectUser(userDB);
			}
		}
	}

	/**
	 * Returns true if a confirm was dismissed, so callers treat that tap as used up and select
	 * nobody.
	 */
	private boolean hideRemoveConfirm() {
		boolean removed = false;
		if (selectedBubble != null)
		{
			TextView textView = (TextView) selectedBubble.findViewById (R.id.name);
			textView.setVisibility (View.VISIBLE);
			TextView removeBubble = (TextView) selectedBubble.findViewById (R.id.removeBubble);
			removeBubble.setVisibility (View.GONE);
			selectedBubble = null;
			removed = true;
		}
		return removed;
	}

	private void showRemoveConfirm(View parentView) {
		selectedBubble = parentView;

		TextView textView = (TextView) parentView.findViewById (R.id.name);
		textView.setVisibility (View.INVISIBLE);
		TextView removeBubble = (TextView) parentView.findViewById (R.id.removeBubble);
		// Matching the name's width keeps the bubble the same size when its label is swapped.
		removeBubble.setWidth (textView.getWidth ());
		removeBubble.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				boolean returnFocus = groupName.hasFocus ();
				// The index comes from the parent bubble's tag, which drawSelectedUsers sets to
				// its position in selectedUsers.
				deleteUserAtIndex ((Integer) ((View) v.getParent ()).getTag ());
				if (returnFocus)
					groupName.requestFocus ();
			}
		});
		removeBubble.setVisibility (View.VISIBLE);
	}

	/**
	 * Toggles selection: a user already selected is removed, and otherwise appended. Focus returns
	 * to groupName if it had it, and clearing the search bar also sends the adapter back to the
	 * full list.
	 */
	protected void selectUser(UserDB userDB) {
		boolean returnFocus = groupName.hasFocus();
		final int index = indexOfSelectedUser(userDB);
		if (index > -1) {
			deleteUserAtIndex(index);
		} else {
			// This must run before add, because the count of bubbles to remove is the old list
			// size; the search bar after them is left in place.
			flowLayout.removeViews(0, selectedUsers.size());
			selectedUsers.add (userDB);
			drawSelectedUsers();
			refreshView();
			searchBar.setError(null);
		}
		if (returnFocus)
			groupName.requestFocus();
		searchBar.setText("");
	}

	private void drawSelectedUsers() {
		int i = 0;
		// Bubbles are inserted at positions 0 to n-1 in list order, so they stay ahead of the
		// search bar and their tags match their indexes.
		for (i = 0; i < selectedUsers.size (); ++i) {
			View view = LayoutInflater.from(this).inflate(R.layout.bubble_user_fullname, null);
			view.setTag (i);
			TextView textView = (TextView) view.findViewById(R.id.name);
			Drawable oval = CustomNetworkAssetCreator.GenerateOvalBGPrimaryColor();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				textView.setBackground(oval);
			else
				textView.setBackgroundDrawable(oval);
			int leftPadding = Utilities.dp(10, this);
			int vertPadding = Utilities.dp(6, this);
			textView.setPadding(leftPadding, vertPadding, leftPadding, vertPadding);
			textView.setText(new User(realm, selectedUsers.get (i)).fullName());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideRemoveConfirm();
					showRemoveConfirm((View) v.getParent ());
				}
			});
			flowLayout.addView(view, i);
		}
        // Scrolls to the bottom so the newest bubble and the search bar stay in view.
        boundedScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

	/**
	 * Does nothing when the list is empty.
	 */
	protected final void deleteLastSelected()
	{
		if (selectedUsers.size() == 0)
			return;
		int lastSelected = selectedUsers.size() - 1;
		deleteUserAtIndex(lastSelected);
	}

	private void deleteUserAtIndex(int index)
	{
		// Bubbles are removed while the old size is still current. The index must be within range,
		// or remove throws.
		flowLayout.removeViews(0, selectedUsers.size());
		selectedUsers.remove(index);
		drawSelectedUsers();
		refreshView();
		selectedBubble = null;
		searchBar.setText("");
	}

	/**
	 * Linear scan comparing _id values. Returns the first match, or -1 when the user isn't
	 * selected.
	 */
	private int indexOfSelectedUser(UserDB userDB)
	{
		int index = -1;
		for (int i = 0; i < selectedUsers.size(); i++)
		{
			if (userDB.get_id().equals(selectedUsers.get(i).get_id()))
			{
				index = i;
				break;
			}
		}

		return index;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		switch (keyCode)
		{
			// Backspace in an empty search bar removes the last bubble, and always reports the key
			// as handled. Other keys go to super.
			case KeyEvent.KEYCODE_DEL:
				if (searchBar.hasFocus() && searchBar.getText().length() == 0)
					deleteLastSelected();
				break;
			default:
				handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * True while the adapter shows search results. It stops paging and realm-driven refreshes from
	 * replacing them.
	 */
	private volatile boolean showingFilteredResults = false;

    /**
     * The permission is passed to the adapter in onCreate and decides which users count as
     * reachable.
     */
    protected abstract NewGroupPeopleAdapter.ReachabilityPermission getReachabilityPermission();

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button acts as back, and every item is reported as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}
}
