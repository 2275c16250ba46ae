/*
 * Lists a group's members in a ListView whose footer holds a spinner, and forwards taps to the
 * host activity through OnUserSelectListener, which onAttach requires the activity to implement.
 * The adapter is built in onViewCreated, so setCollection only works after that; it hands the
 * collection to the adapter and registers this fragment for query-state changes, which show or
 * hide the footer spinner. Row taps and non-actionable icon taps go to selectTeamUser, while
 * confirmed icon taps for users with an id go to selectTeamUserOpt.
 */
package com.syvavia.Group.Users;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;

import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;

public class GroupEditMembersFragment extends ListFragment implements GroupUserViewAdapter.IconClickListener, GroupUserCollection.GroupUserQueryStateDelegate
{
	public interface OnUserSelectListener
	{
		void selectTeamUser( UserDB networkUser );
		void selectTeamUserOpt( UserDB networkUser );
	}

	private static final String TAG = "TEAM_EDIT_MEMBERS_FRAGMENT";

	/**
	 * Host activity, set in onAttach; every click callback is forwarded through it.
	 */
	private OnUserSelectListener delegate;

	private GroupUserViewAdapter adapter;
	private ProgressBar progressBar;
	private Space space;

	/**
	 * Held here so it can be set before the adapter or spacer exist; setListAdapter and
	 * onActivityCreated apply it once they do.
	 */
	private boolean onlyDisplay = false;

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );

		try
		{
			delegate = ( OnUserSelectListener )activity;
		}
		catch( ClassCastException e )
		{
			// Rethrown with the activity's name, so a host without the interface fails at attach
			// time instead of on the first click.
			throw new ClassCastException( activity.toString() + " must implement OnUserSelectListener" );
		}
	}

	public void setOnlyDisplay( boolean onlyDisplay )
	{
		this.onlyDisplay = onlyDisplay;

		// Before onViewCreated there is no adapter; the value is applied when setListAdapter
		// creates it.
		if( adapter != null )
		{
			adapter.setOnlyDisplay( onlyDisplay );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = inflater.inflate( R.layout.fragment_edit_group_members, container, false );

		space = ( Space ) rootView.findViewById( R.id.space );

		return rootView;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		ListView listView = getListView();

		View footer = LayoutInflater.from( getActivity() ).inflate( R.layout.footer_progress, null );
		progressBar = ( ProgressBar ) footer.findViewById( R.id.progressBar );

		// The footer is not selectable, so taps on it never reach onListItemClick; it is added
		// before the adapter is set, which older ListView versions require.
		listView.addFooterView( footer, null, false );

		setListAdapter();
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// The spacer shows only when editing is allowed.
		space.setVisibility( onlyDisplay ? View.GONE : View.VISIBLE );
	}

	private void setListAdapter()
	{
		// One adapter, and so one Realm, for the fragment's life: a recreated view reuses it, and
		// onDestroy closes it.
		if( adapter == null )
		{
			adapter = new GroupUserViewAdapter( getActivity() );
		}
		adapter.setIconClickListener( this );
		adapter.setOnlyDisplay( onlyDisplay );

		setListAdapter( adapter );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		adapter.cleanUp();
	}

	@Override
	public void onListItemClick( ListView l, View v, int position, long id )
	{
		// The footer sits after all rows, so a clickable position always maps to a user from the
		// adapter.
		UserDB user = ( UserDB ) l.getItemAtPosition( position );
		delegate.selectTeamUser( user );
	}

	public void clearProgressBar()
	{
		// Has an effect only while the adapter still records a confirming row.
		adapter.setProgressBarVisible( false );
	}

	@Override
	public void onIconClick( UserDB networkUser )
	{
		// Users without an id are ignored: nothing is hidden and nothing is sent to the activity.
		if( networkUser.get_id() != null )
		{
			// Passing true closes the confirmation and shows the row's spinner while the removal
			// runs.
			adapter.hideConfirmingIcon( true );

			delegate.selectTeamUserOpt( networkUser );
		}
	}

	@Override
	public void onUnactionableIconClick( UserDB networkUser )
	{
		delegate.selectTeamUser( networkUser );
	}

	public void setCollection( GroupUserCollection collection )
	{
		adapter.setCollection( collection );
		// From here on, the collection's query states arrive in setQueryState.
		collection.setQueryStateDelegate( this );
	}

	@Override
	public void setQueryState( QueryState queryState )
	{
		// Every state other than Querying hides the footer spinner.
		if( queryState == QueryState.Querying )
		{
			progressBar.setVisibility( View.VISIBLE );
		}
		else
		{
			progressBar.setVisibility( View.GONE );
		}
	}
}
