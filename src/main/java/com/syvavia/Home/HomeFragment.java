/*
 * Shows the user's groups in a list backed by a GroupCollection and a HomeViewAdapter, with a
 * search-bar header that opens a MessageSearchFragment and a footer whose progress bar, hint and
 * tutorial follow the collection's query state. A floating button opens a sheet with three create
 * actions; each one starts an activity and closes the sheet. Call order matters: the Realm is
 * taken from the activity in onActivityCreated, the collection and adapter are rebuilt in onStart
 * and cleaned up in onStop, and a Realm change listener is added in onResume and removed in
 * onPause. Tapping a row opens a thread or group screen, and long-pressing a row offers archive
 * and leave.
 */
package com.syvavia.Home;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvavia.App.Analytics;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupCollection;
import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.AccountDB;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.eko.Fragments.ConfirmDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Views.AnimatedFabFrameLayout;
import com.syvavia.eko.intent.NewDirectMessageIntent;
import com.syvavia.eko.intent.NewGroupChatIntent;
import com.syvavia.eko.intent.NewWorkspaceStep1Intent;
import com.syvavia.eko.intent.OpenBroadcastThreadIntent;
import com.syvavia.eko.intent.OpenThreadIntent;
import com.gordonwong.materialsheetfab.animations.EkoMaterialSheetFab;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class HomeFragment extends ListFragment implements HomeActivity.OnBackPressedListener, HomeActivity.OnTabReselectListener, MessageSearchFragment.OnSearchResultDelegate, GroupCollection.GroupCollectionQueryStateDelegate {
	private static final String TAG = "HOME_FRAGMENT";
	private static final String SCREEN_LABEL = "Home";
	/**
	 * Item ids used both to build the context menu and to dispatch the chosen item.
	 */
	private static final int MENU_LEAVE_GROUP = 0;
    private static final int MENU_ARCHIVE_GROUP = 1;
    private HomeViewAdapter adapter;
	private GroupCollection collection;
	/**
	 * Set false in onStart and true in onStop; the leave and archive callbacks check it so that no
	 * error dialog is added after the fragment has stopped.
	 */
	private boolean stopped;
	private ProgressBar footerProgressBar;
	private View footerHint;
	private View footerTutorial;
    /**
     * Together with lastQueryState, records what the footer last showed so setFooter can skip
     * posting to the UI thread when neither has changed; both are written inside that posted
     * runnable.
     */
    private volatile int lastGroupCount;
	private QueryState lastQueryState = QueryState.NotQuerying;
	/**
	 * Assigned only when the hosting activity implements RealmProvider; it is shared with the
	 * adapter, the collection and the leave and archive calls.
	 */
	private Realm realm;
	private RealmChangeListener realmChangeListener;

	/**
	 * These three fields are filled by ButterKnife.bind in onViewCreated and cleared by unbind in
	 * onDestroyView.
	 */
	@Bind(R.id.create_chat_fab)
	AnimatedFabFrameLayout mAnimatedFab;

	@Bind(R.id.sheet_create_chat)
	View mSheetView;

	@Bind(R.id.sheet_overlay)
	View mOverlayView;

	/**
	 * Built in setupCreateChat, which needs the three bound views, so it exists only after
	 * binding.
	 */
	private EkoMaterialSheetFab<AnimatedFabFrameLayout> mSheet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof RealmProvider) {
            realm = ((RealmProvider) getActivity()).getRealm();
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The real adapter is attached only in onStart, after the header and footer have been
		// added here.
		setListAdapter(null);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View footer = inflater.inflate(R.layout.footer_home, getListView(), false);
		footerHint = footer.findViewById(R.id.hint);
		footerTutorial = footer.findViewById(R.id.tutorial);
		footerProgressBar = (ProgressBar) footer.findViewById(R.id.progressBarFooter);
		// Footer rows are not selectable; the header occupies list position 0, so list positions
		// are one ahead of adapter positions.
		getListView().addFooterView(footer, null, false);
		View header = inflater.inflate(R.layout.header_search_bar_home, getListView(), false);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HomeFragment.this.showSearchFragment();
			}
		});
		getListView().addHeaderView(header, null, true);
		registerForContextMenu(getListView());

		// Binding must come before setupCreateChat, which reads the bound views.
		ButterKnife.bind(this, view);

		setupCreateChat();
	}

	private void setupCreateChat() {
		int sheetColor = getResources().getColor(R.color.White);
		int fabColor = CustomNetworkValues.AccentColor();
		// The sheet is white and the button uses the network's accent color.
		mSheet = new EkoMaterialSheetFab<>(mAnimatedFab,mSheetView, mOverlayView, sheetColor, fabColor);
	}

	@OnClick(R.id.create_direct_message)
	public void onCreateDirectMessage() {
		Intent intent = new NewDirectMessageIntent(getActivity());
		startActivity(intent);
		mSheet.hideSheet();
	}

	@OnClick(R.id.create_group_chat)
	public void onCreateGroupChat() {
		Intent intent = new NewGroupChatIntent(getActivity());
		startActivity(intent);
		mSheet.hideSheet();
	}

	@OnClick(R.id.create_workspace)
	public void onCreateWorkspace() {
		Intent intent = new NewWorkspaceStep1Intent(getActivity());
		startActivity(intent);
		mSheet.hideSheet();
	}


	@Override
	public void onStart() {
		super.onStart();
        Analytics.getInstance().sendScreen(SCREEN_LABEL);
		// A fresh collection and adapter are built on each start because onStop cleans up the
		// previous collection; publicGroups is cleared before the initial load runs.
		collection = new GroupCollection();
		collection.setQueryStateDelegate(this);
        adapter = new HomeViewAdapter(getActivity(), collection);
        adapter.setRealm(realm);
        setListAdapter(adapter);
        collection.publicGroups = false;
        collection.setupAndLoadInitialData(realm);
		stopped = false;
	}


	@Override
	public void onResume() {
		super.onResume();
		Utilities.hideKeyboard(getView());
		// Each Realm change refreshes the footer as NotQuerying; the immediate onChange call
		// brings the footer up to date with current data on resume.
		realmChangeListener = new RealmChangeListener() {
			@Override
			public void onChange() {
				setFooter(QueryState.NotQuerying);
			}		
		};
		realm.addChangeListener(realmChangeListener);
		realmChangeListener.onChange();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the listener added in onResume, so Realm changes reach the footer only between
		// resume and pause.
		RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		collection.cleanUp();
		stopped = true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// The list's own adapter includes the header and footer, whose data was added as null, so
		// the null check skips taps on them.
		GroupDB groupDB = (GroupDB) l.getAdapter().getItem(pos);
		if (groupDB != null) {
			String groupId = groupDB.get_id();
			if (groupId != null) {
				// Announcement and fast-chat groups open their last thread directly; announcements
				// open with reply disabled, or as the broadcast thread for a network admin when the
				// network allows simple announcements. With no last thread, the tap does nothing.
				if (groupDB.getGroupType() == GroupType.Announcement) {
					Group group = new Group(realm, groupDB);
					com.syvavia.Models.Thread thread = group.getLastThread();
					if (thread != null) {
						AccountDB account = Account.getAccount(realm).db;
						// A network admin on a network that allows simple announcements gets the
						// broadcast thread; anyone else gets the same thread with reply disabled.
						Intent intent = account.getUser().isNetworkAdmin() && account.getNetwork().isAllow_simple_announcements()
								? new OpenBroadcastThreadIntent(getActivity()).withId(thread.db.get_id())
								: new OpenThreadIntent(getActivity()).withId(thread.db.get_id()).disableReply();
						startActivity(intent);
					}
				} else if (GroupType.FAST_CHAT_GROUPS.contains(groupDB.getGroupType())) {
					Group group = new Group(realm, groupDB);
					com.syvavia.Models.Thread thread = group.getLastThread();
					if (thread != null) {
						Intent intent = new OpenThreadIntent(getActivity()).withId(thread.db.get_id());
						startActivity(intent);
					}
				} else {
					// Any other group type opens the group screen, with the id passed as an extra.
					Intent i = new Intent(getActivity(), GroupActivity.class);
					i.putExtra("com.syvavia.eko.GROUP_ID", groupId);
					startActivity(i);
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// getItemAtPosition counts the header, so a long press on the search bar yields null and
		// no menu is built.
		GroupDB groupDB = (GroupDB) getListView().getItemAtPosition(info.position);
		if (groupDB == null) {
			return;
		}
		int groupType = groupDB.getGroupType();
		// Announcements get no items at all; fast-chat groups use "chat" wording and other groups
		// use "group" wording, with archive ordered before leave.
		if (groupType != GroupType.Announcement) {
            int leaveChatId;
            int archiveId;
			if (GroupType.FAST_CHAT_GROUPS.contains(groupType)) {
                leaveChatId = R.string.leave_chat;
                archiveId = R.string.archive_chat;
			} else {
                leaveChatId = R.string.leave_group;
                archiveId = R.string.archive_group;
			}
            menu.add(0, MENU_ARCHIVE_GROUP, 0, archiveId);
			menu.add(0, MENU_LEAVE_GROUP, 1, leaveChatId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// getListAdapter() is the unwrapped adapter, so the header count is subtracted: with one
		// header, list position 3 maps to item 2.
		final GroupDB groupDB = (GroupDB) (getListAdapter().getItem(info.position - getListView().getHeaderViewsCount()));
		// The type parsed from the API string selects the confirmation text for leaving.
		GroupType groupType = GroupType.fromApiString(groupDB.getType());
		if (item.getItemId() == MENU_LEAVE_GROUP) {
			ConfirmDialogFragment.newInstance(
					new ConfirmDialogFragment.ConfirmDialogCallback() {
						@Override
						public void run() {
							// The leave request is sent only when doConfirm is set on the
							// callback.
							if (doConfirm) {
								GroupUserCollection.leaveGroup(realm, groupDB, new CallbackWithError() {
									@Override
									public void run(boolean success, String errorMessage) {
										// A failure while started shows the error message in a
										// dialog; success, or a failure after stop, just refreshes
										// the adapter.
										if (!success && !stopped) {
											getFragmentManager().beginTransaction().
													add(ErrorDialogFragment.newInstance(errorMessage), "com.syvavia.eko.ERROR_DIALOG").
													commit();
										} else {
											adapter.notifyDataSetChanged();
										}
									}
								});
							}
						}
					},
					getString(groupType.getLeaveGroupConfirmTextResId()),
					String.valueOf(item.getTitle()))
					.show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
		} else if (item.getItemId() == MENU_ARCHIVE_GROUP) {
            // Archiving runs without a confirmation step but handles the result the same way as
            // leaving.
            GroupUserCollection.archiveGroup(realm, groupDB, new CallbackWithError() {
                @Override
                public void run(boolean success, String errorMessage) {
                    if (!success && !stopped) {
                        getFragmentManager().beginTransaction().
                                add(ErrorDialogFragment.newInstance(errorMessage), "com.syvavia.eko.ERROR_DIALOG").
                                commit();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
		// Returns true for any item, so the selection is always reported as handled.
		return true;
	}
	@Override
	public boolean onBackPressed() {
        // Both overlays are checked on every press, search first and then the sheet; true tells
        // the caller that something was closed.
        boolean isSearchVisible = hideSearchFragment();
        boolean isMaterialSheetVisible = false;
        if (mSheet != null) {
            isMaterialSheetVisible = mSheet.isSheetVisible();
            if (isMaterialSheetVisible) {
                mSheet.hideSheet();
            }
        }
        return isSearchVisible || isMaterialSheetVisible;
	}

    private void showSearchFragment() {
        // Each call adds a new search fragment under the shared tag; its delegate calls back into
        // cancelSearch.
        MessageSearchFragment fragment = new MessageSearchFragment();
        fragment.setDelegate(this);
        getFragmentManager().beginTransaction().
                add(R.id.universalSearchFragmentContainer, fragment, MessageSearchFragment.FRAGMENT_TAG).
                commit();
    }

    private boolean hideSearchFragment() {
        boolean isSearching = false;
        // The fragment manager is null while the fragment is detached; the method reports whether
        // a search fragment was found and removed.
        if (getFragmentManager() != null) {
            MessageSearchFragment fragment = (MessageSearchFragment) getFragmentManager().findFragmentByTag(MessageSearchFragment.FRAGMENT_TAG);
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
                Utilities.hideKeyboard(getActivity().getCurrentFocus());
                isSearching = true;
            }
        }
        return isSearching;
    }

	@Override
	public void cancelSearch() {
        hideSearchFragment();
	}

	@Override
	public boolean onTabReselect() {
		// Scrolls back to the top and returns false.
		getListView().smoothScrollToPosition(0);
		return false;
	}

	private void setFooter(final QueryState state) {
        // The UI update is skipped only when both the state and the group count match what was
        // last applied; for example, NotQuerying with the same count posts nothing.
        if (lastQueryState != state || lastGroupCount != collection.groupCount()) {
            Utilities.runOnUIThread(this.getActivity(), new Runnable() {
                @Override
                public void run() {
                    // Needs more than one group: with exactly one group, Querying shows the
                    // progress bar and NotQuerying shows the tutorial instead of the hint.
                    boolean hasData = collection.groupCount() > 1;
                    switch (state) {
                        case Querying:
                            footerProgressBar.setVisibility(hasData ? View.GONE : View.VISIBLE);
                            footerHint.setVisibility(View.GONE);
                            footerTutorial.setVisibility(View.GONE);
                            break;
                        case Failed:
                        case NotQuerying:
                            footerProgressBar.setVisibility(View.GONE);
                            footerHint.setVisibility(hasData ? View.VISIBLE : View.GONE);
                            footerTutorial.setVisibility(hasData ? View.GONE : View.VISIBLE);
                            break;
                    }
                    // The state and count are recorded only after the views have been updated on
                    // the UI thread.
                    lastQueryState = state;
                    lastGroupCount = collection.groupCount();
                }
            });
        }
	}

    @Override
    public void setQueryState(QueryState state) {
        // Exceptions from updating the footer are logged here rather than passed back to the
        // collection that reported the state.
        try {
            setFooter(state);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views so the fragment keeps no references to them once its view is
        // gone.
        ButterKnife.unbind(this);
    }
}
