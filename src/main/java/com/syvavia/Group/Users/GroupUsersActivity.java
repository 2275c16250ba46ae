/*
 * Hosts the member list fragment and, when asked, a user search fragment as an overlay. onCreate
 * reads the only-display flag and passes it to the list, opens a Realm, then wires a new
 * GroupUserCollection to the fragment before loading the group. Removals requested from the list
 * and additions requested from search both go through the collection. Each result callback hides
 * the row spinner on the UI thread, and only a failed addition shows an error dialog. The
 * collection and Realm are released in onDestroy.
 */
package com.syvavia.Group.Users;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.Models.Group;
import com.syvavia.Models.UserDB;
import com.syvavia.People.UserSearchFragment;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.Dialogs;
import com.syvavia.eko.Utils.Utilities;

import io.realm.Realm;

/**
 * Shows a group's members. Users are added through a search overlay and removed from the list.
 * Every server call reads the group id from the "com.syvavia.eko.GROUP_ID" extra.
 */
public class GroupUsersActivity extends BaseActivity implements UserSearchFragment.OnSearchUserSelectListener, GroupEditMembersFragment.OnUserSelectListener
{
	private static final String TAG = GroupUsersActivity.class.getSimpleName();

	/**
	 * A boolean extra. When true, the search bar and row edit icons are hidden, and search results
	 * offer no add icon.
	 */
	public static final String INTENT_EXTRA_ONLY_DISPLAY = "com.syvavia.eko.ONLY_DISPLAY";

	private Toolbar toolbar;
	/**
	 * Created in onCreate and shared with the fragment and its adapter.
	 */
	GroupUserCollection collection;
	protected GroupEditMembersFragment groupEditMembersFragment;
	private static final String SCREEN_LABEL = "EditTeam";

	private boolean mOnlyDisplay;
	private Realm realm;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_edit_group_members );

		toolbar = ( Toolbar ) findViewById( R.id.toolbar );
		toolbar.setTitle( R.string.action_members );
		toolbar.setNavigationIcon( R.drawable.abc_ic_ab_back_mtrl_am_alpha );
		setSupportActionBar( toolbar );

		mOnlyDisplay = getIntent().getBooleanExtra( INTENT_EXTRA_ONLY_DISPLAY, false );

		View searchBar = findViewById( R.id.searchButton );
		searchBar.setVisibility( mOnlyDisplay ? View.GONE : View.VISIBLE );
		searchBar.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				showSearchFragment();
			}
		} );

		// The fragment comes from the layout, so it exists once setContentView returns.
		groupEditMembersFragment = ( GroupEditMembersFragment ) getFragmentManager().findFragmentById( R.id.teamEditMembersFragment );
		groupEditMembersFragment.setOnlyDisplay( mOnlyDisplay );

		realm = RealmLogger.getRealmInstance();
		collection = new GroupUserCollection();
		// The collection is wired to the fragment and adapter before loading starts, so they are
		// registered as its delegates first.
		groupEditMembersFragment.setCollection( collection );
		// The group is looked up in this activity's Realm by the id extra.
		collection.setupAndLoadInitialDataForGroup( Group.findById( realm, getIntent().getStringExtra( "com.syvavia.eko.GROUP_ID" ) ) );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		toolbar.setNavigationIcon( R.drawable.abc_ic_ab_back_mtrl_am_alpha );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The collection is released, then the activity's Realm; the adapter closes its own Realm
		// when the fragment is destroyed.
		collection.cleanUp();

		RealmLogger.closeRealm( realm );
	}

	@Override
	public void selectTeamUser( UserDB networkUser )
	{
		UserProfileActivity.startInstance( this, networkUser.get_id() );
	}

	@Override
	public void selectTeamUserOpt( final UserDB networkUser )
	{
		// The result is not checked: success or failure only hides the spinner, and no dialog is
		// shown.
		collection.removeUser( getIntent().getStringExtra( "com.syvavia.eko.GROUP_ID" ), networkUser, new CallbackWithError()
		{
			@Override
			public void run( boolean success, String error )
			{
				clearProgressBar();
			}
		} );
	}

	private void clearProgressBar()
	{
		// The view change is posted through Utilities.runOnUIThread, since the callback's thread
		// is not fixed.
		Utilities.runOnUIThread( this, new Runnable()
		{
			@Override
			public void run()
			{
				groupEditMembersFragment.clearProgressBar();
			}
		} );
	}

	private void showSearchFragment()
	{
		UserSearchFragment fragment = new UserSearchFragment();
		// The search shares this activity's Realm and reports selections back through the
		// OnSearchUserSelectListener methods below.
		fragment.setRealm( realm );
		fragment.setDelegate( this );
		fragment.setRequestFocusOnCreate( true );

		// The container is made visible before the fragment is added, so the overlay appears at
		// once.
		findViewById( R.id.networkUserSearchFragmentContainer ).setVisibility( View.VISIBLE );
		getFragmentManager().beginTransaction().add( R.id.networkUserSearchFragmentContainer, fragment, UserSearchFragment.FRAGMENT_TAG ).commit();
	}

	private void hideSearchFragment()
	{
		UserSearchFragment networkUserSearchFragment = ( UserSearchFragment ) getFragmentManager().findFragmentByTag( UserSearchFragment.FRAGMENT_TAG );
		if( networkUserSearchFragment != null )
		{
			getFragmentManager().beginTransaction().remove( networkUserSearchFragment ).commit();
			Utilities.hideKeyboard( getCurrentFocus() );
		}

		// The container is hidden even when no search fragment was found.
		Utilities.runOnUIThread( this, new Runnable()
		{
			@Override
			public void run()
			{
				findViewById( R.id.networkUserSearchFragmentContainer ).setVisibility( View.GONE );
			}
		} );
	}

	@Override
	public void selectSearchUser( UserDB networkUser )
	{
		UserProfileActivity.startInstance( this, networkUser.get_id() );
	}

	@Override
	public void selectSearchUserOpt( UserDB networkUser )
	{
		// Users who are already members are ignored, so no duplicate add request is sent.
		if( !collection.isMember( networkUser ) )
		{
			collection.addUser( getIntent().getStringExtra( "com.syvavia.eko.GROUP_ID" ), networkUser, new CallbackWithError()
			{
				@Override
				public void run( boolean success, String error )
				{
					clearProgressBar();

					// No dialog is shown after a failure if isStopped() reports true.
					if( !success && !isStopped() )
					{
						FragmentManager fm = getFragmentManager();
						DialogFragment dialogFragment = ErrorDialogFragment.newInstance( error );
						Dialogs.show( fm, dialogFragment, "com.syvavia.eko.ERROR_DIALOG" );
					}
				}
			} );
		}
	}

	@Override
	public int optForSearchUser( UserDB networkUser )
	{
		// Only non-members in edit mode get the add icon; a member, or any user in display-only
		// mode, gets DEFAULT_NO_ICON.
		if( !collection.isMember( networkUser ) && !mOnlyDisplay)
		{
			return GroupUserViewAdapter.ADD_USER_ICON;
		}

		return GroupUserViewAdapter.DEFAULT_NO_ICON;
	}

	@Override
	public void cancelSearch()
	{
		hideSearchFragment();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case android.R.id.home:
				// The toolbar's back arrow behaves like the back button.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}
}
