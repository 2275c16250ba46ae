/*
 * Renders the members held by a GroupUserCollection, one row per user, with avatar, name, position
 * and an optional remove icon. The adapter opens its own Realm when constructed, uses it to wrap
 * each UserDB in a User, and closes it only in cleanUp. The collection calls refreshData through
 * its delegate when the data changes. Removal can take two steps: a tap on the minus icon swaps it
 * for a sliding "remove" label, and a tap on that label calls the listener's onIconClick.
 * currentConfirmingIcon is the state shared by these steps; it records the row area that is
 * confirming or waiting, so that later calls can find its spinner.
 */
package com.syvavia.Group.Users;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Views.CommendBorderView;
import com.syvavia.eko.Views.IconImageView;

import io.realm.Realm;

public class GroupUserViewAdapter extends BaseAdapter implements GroupUserCollection.GroupUserCollectionDelegate
{
	public interface IconClickListener
	{
		void onIconClick( UserDB networkUser );

		void onUnactionableIconClick( UserDB networkUser );
	}

	public static final String TAG = "NETWORKUSER_ADAPTER";

	/**
	 * These icon codes double as view types, and TYPE_COUNT covers all three; getItemViewType here
	 * yields only the first two, while ADD_USER_ICON is returned to search results by the
	 * activity.
	 */
	public static final int DEFAULT_NO_ICON = 0;
	public static final int DELETE_USER_ICON = 1;
	public static final int ADD_USER_ICON = 2;

	public static final int TYPE_COUNT = 3;

	private Context context;
	private IconClickListener delegate;
	private GroupUserCollection collection;
	/**
	 * Parent of the icon container in the row that is confirming or waiting, or null; one row at
	 * most, because opening a confirmation first closes the previous one.
	 */
	private View currentConfirmingIcon;

	/**
	 * When true, a minus tap first asks for confirmation; when false, the tap calls onIconClick at
	 * once.
	 */
	private boolean showConfirmText = true;
	/**
	 * When true, newly inflated rows get a smaller gray outline, and a direct icon tap shows that
	 * row's spinner.
	 */
	private boolean animateProgressBar = false;
	private boolean onlyDisplay = false;

	private Realm realm;

	public GroupUserViewAdapter( Context context)
	{
		this.context = context;

		// Must be released with cleanUp; the fragment does this in onDestroy.
		realm = RealmLogger.getRealmInstance();
	}

	public void cleanUp()
	{
		RealmLogger.closeRealm( realm );
	}

	public void setOnlyDisplay( boolean onlyDisplay )
	{
		this.onlyDisplay = onlyDisplay;
	}

	public void setCollection( GroupUserCollection collection )
	{
		this.collection = collection;
		collection.setDelegate( this );

		notifyDataSetChanged();
	}

	public void setIconClickListener( IconClickListener delegate )
	{
		this.delegate = delegate;
	}

	@Override
	public int getItemViewType( int position )
	{
		// A remove icon appears only in edit mode, with a collection set, for rows whose
		// User.isSelf() is false; every other row gets no icon.
		if( !onlyDisplay )
		{
			if( collection != null )
			{
				// A new User wrapper is built on each call, and getView calls this once per row
				// bind.
				User user = new User( realm, getItem( position ) );
				if( !user.isSelf() )
				{
					return DELETE_USER_ICON;
				}
			}
		}
		return DEFAULT_NO_ICON;
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_COUNT;
	}

	@Override
	public int getCount()
	{
		return collection == null ? 0 : collection.userCount();
	}

	@Override
	public UserDB getItem( int position )
	{
		return collection == null ? null : collection.userForIndex( position );
	}

	@Override
	public long getItemId( int i )
	{
		// The id is just the position, so it is not stable across data changes.
		return i;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup viewGroup )
	{
		NetworkUserHolder holder;

		if( convertView == null )
		{
			// Views and listeners are set up only for new rows. Recycled rows keep theirs, and the
			// listeners read the user from view tags at click time, so they always act on the
			// row's current user.
			convertView = LayoutInflater.from( context ).inflate( R.layout.network_user_item, viewGroup, false );

			holder = new NetworkUserHolder();
			holder.name = ( TextView )convertView.findViewById( R.id.name );
			holder.title = ( TextView )convertView.findViewById( R.id.title );
			holder.avatar = ( CommendBorderView )convertView.findViewById( R.id.avatar );

			holder.progressBarContainer = convertView.findViewById( R.id.progressBarContainer );

			// Read only at inflation, so rows inflated earlier keep the outline they had.
			if( animateProgressBar )
			{
				ImageView outline = ( ImageView )holder.progressBarContainer.findViewById( R.id.progressBarBorder );
				outline.setImageResource( R.drawable.ic_circle_outline_gray );

				FrameLayout.LayoutParams layoutParams = ( FrameLayout.LayoutParams )outline.getLayoutParams();
				layoutParams.height = Utilities.dp( 24, context );
				layoutParams.width = Utilities.dp( 24, context );
			}

			holder.iconImageContainer = convertView.findViewById( R.id.iconImageContainer );
			holder.iconImageContainer.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					// A container tagged non-actionable goes to onUnactionableIconClick; a missing
					// tag counts as actionable. Without a confirm step, the tap calls onIconClick
					// at once; otherwise it opens a confirmation on this row.
					if( view.getTag( R.string.KEY_ACTIONABLE_ICON ) != null
							&& !( Boolean )view.getTag( R.string.KEY_ACTIONABLE_ICON ) )
					{
						if( delegate != null )
						{
							delegate.onUnactionableIconClick( ( UserDB )view.getTag( R.string.KEY_USER_ID ) );
						}
					}
					else if( !showConfirmText )
					{
						if( delegate != null )
						{
							delegate.onIconClick( ( UserDB )view.getTag( R.string.KEY_USER_ID ) );
						}

						if( animateProgressBar )
						{
							// The parent is kept so that setProgressBarVisible and
							// hideConfirmingIcon can find this row's progressBarContainer.
							currentConfirmingIcon = ( View )view.getParent();
							setProgressBarVisible( true );
						}
					}
					else
					{
						// The previous row's confirmation is closed without a spinner, so only one
						// row confirms at a time.
						hideConfirmingIcon( false );
						showConfirmingIcon( ( View )view.getParent() );
					}
				}
			} );

			holder.iconTextContainer = convertView.findViewById( R.id.iconTextContainer );
			holder.iconTextContainer.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					if( delegate != null )
					{
						// The confirmed removal; with the confirm step on, getView tags this label
						// container with the user.
						delegate.onIconClick( ( UserDB )view.getTag( R.string.KEY_USER_ID ) );
					}
				}
			} );

			holder.icon = ( IconImageView )convertView.findViewById( R.id.icon );
			holder.iconText = ( TextView )convertView.findViewById( R.id.iconText );

			convertView.setTag( holder );
		}
		else
		{
			holder = ( NetworkUserHolder )convertView.getTag();
		}

		UserDB user = getItem( position );

		holder.name.setText( new User( realm, user ).fullName() );
		holder.title.setText( user.getPosition() );

		RelativeLayout.LayoutParams nameLayoutParams = ( RelativeLayout.LayoutParams )holder.name.getLayoutParams();
		// A recycled row may carry the other layout, so both branches set the centering rule and
		// padding. With no position, the name is centered; otherwise it drops the centering and
		// gets 5dp top padding.
		if( TextUtils.isEmpty( user.getPosition() ) )
		{
			nameLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL, 1 );
			holder.name.setPadding( 0, 0, 0, 0 );
		}
		else
		{
			nameLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL, 0 );
			holder.name.setPadding( 0, Utilities.dp( 5, context ), 0, 0 );
		}

		// The avatar's pixel size is passed to FrescoUtils.appendResizeUrl to build the image URI.
		Uri avatarUrl = FrescoUtils.appendResizeUrl( user.getAvatar(),
				context.getResources().getDimensionPixelSize( R.dimen.avatar_width_height_people_view ) );

		holder.avatar.setImageURI( avatarUrl );
		if ( CustomNetworkValues.commendationsEnabled() )
		{
			// The border is drawn for users whose level is above 0.
			holder.avatar.setDrawBorder( user.getLevel() > 0 );
		}

		// Each bind hides the spinner, so a recycled row never shows one left from another user.
		holder.progressBarContainer.setVisibility( View.GONE );

		int type = getItemViewType( position );
		switch( type )
		{
			case DEFAULT_NO_ICON:
				holder.iconImageContainer.setVisibility( View.GONE );
				holder.iconTextContainer.setVisibility( View.GONE );
				// The false tag sends clicks on this container to onUnactionableIconClick.
				holder.iconImageContainer.setTag( R.string.KEY_ACTIONABLE_ICON, false );
				break;
			case DELETE_USER_ICON:
				holder.iconImageContainer.setVisibility( View.VISIBLE );
				holder.iconTextContainer.setVisibility( View.GONE );

				holder.icon.setState( IconImageView.MINUS_ICON );

				// The user is tagged on whichever view triggers removal: the label container with
				// the confirm step, or the icon container without it.
				if( showConfirmText )
				{
					holder.iconTextContainer.setTag( R.string.KEY_USER_ID, user );
				}
				else
				{
					holder.iconImageContainer.setTag( R.string.KEY_USER_ID, user );
				}

				holder.iconImageContainer.setTag( R.string.KEY_ACTIONABLE_ICON, true );
				break;
			case ADD_USER_ICON:
				holder.iconImageContainer.setVisibility( View.VISIBLE );
				holder.iconTextContainer.setVisibility( View.GONE );

				holder.icon.setState( IconImageView.PLUS_ICON );

				if( showConfirmText )
				{
					holder.iconTextContainer.setTag( R.string.KEY_USER_ID, user );
				}
				else
				{
					holder.iconImageContainer.setTag( R.string.KEY_USER_ID, user );
				}

				holder.iconImageContainer.setTag( R.string.KEY_ACTIONABLE_ICON, true );
				break;
			default:
				holder.iconImageContainer.setVisibility( View.GONE );
				holder.iconTextContainer.setVisibility( View.GONE );
				holder.iconImageContainer.setTag( R.string.KEY_ACTIONABLE_ICON, false );
				break;
		}

		return convertView;
	}

	private void showConfirmingIcon( View view )
	{
		currentConfirmingIcon = view;

		// Swaps the icon for the label, places the label, its background and the left circle 40dp
		// to the right with the label transparent, then slides all three to 0 over 200 ms.
		view.findViewById( R.id.iconImageContainer ).setVisibility( View.GONE );
		view.findViewById( R.id.iconTextContainer ).setVisibility( View.VISIBLE );

		View iconTextBackground = view.findViewById( R.id.iconTextBackground );
		View leftCircle = view.findViewById( R.id.leftCircle );
		TextView iconText = ( TextView )view.findViewById( R.id.iconText );

		iconText.setText( context.getString( R.string.remove ) );
		iconText.setAlpha( 0.0f );

		// Converts 40dp to pixels; on a screen of density 2.0 this gives 80.
		int dp40 = ( int )TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics() );

		iconText.setTranslationX( dp40 );
		iconTextBackground.setTranslationX( dp40 );
		leftCircle.setTranslationX( dp40 );

		// trigger the animation after all the view properties are changed
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			// withLayer, available from API 16, renders each view in a hardware layer while it
			// animates.
			iconText.animate().translationX( 0.0f ).alpha( 1.0f ).setDuration( 200 ).withLayer();
			iconTextBackground.animate().translationX( 0.0f ).setDuration( 200 ).withLayer();
			leftCircle.animate().translationX( 0.0f ).setDuration( 200 ).withLayer();
		}
		else
		{
			iconText.animate().translationX( 0.0f ).alpha( 1.0f ).setDuration( 200 );
			iconTextBackground.animate().translationX( 0.0f ).setDuration( 200 );
			leftCircle.animate().translationX( 0.0f ).setDuration( 200 );
		}
	}

	/**
	 * Returns whether a row was confirming. It restores that row's icon, sets its spinner from
	 * showProgress and clears the record, so later setProgressBarVisible calls find no row.
	 */
	public boolean hideConfirmingIcon( boolean showProgress )
	{
		if( currentConfirmingIcon != null )
		{
			currentConfirmingIcon.findViewById( R.id.iconTextContainer ).setVisibility( View.GONE );
			currentConfirmingIcon.findViewById( R.id.iconImageContainer ).setVisibility( View.VISIBLE );
			currentConfirmingIcon.findViewById( R.id.progressBarContainer ).setVisibility( showProgress ? View.VISIBLE : View.GONE );

			currentConfirmingIcon = null;
			return true;
		}

		return false;
	}

	/**
	 * Does nothing when no row is recorded.
	 */
	public void setProgressBarVisible( boolean show )
	{
		if( currentConfirmingIcon != null )
		{
			currentConfirmingIcon.findViewById( R.id.progressBarContainer ).setVisibility( show ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * The collection's delegate callback; it rebinds all visible rows.
	 */
	@Override
	public void refreshData()
	{
		notifyDataSetChanged();
	}

	/**
	 * Caches each row's view lookups; it is stored as the row's tag.
	 */
	private class NetworkUserHolder
	{
		TextView name;
		TextView title;

		CommendBorderView avatar;

		View progressBarContainer;

		View iconImageContainer;
		View iconTextContainer;

		IconImageView icon;
		TextView iconText;
	}
}
