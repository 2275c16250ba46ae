/*
 * Backs a list of user search results in which a row may carry a plus or a minus icon. The icon
 * for each row comes from an opt provider and also serves as the row's view type, so recycled rows
 * are reused only for rows with the same icon. The caller has to supply the realm through setRealm
 * and the users through setUsers before rows are drawn; setUsers does not notify the list. Tapping
 * an actionable icon swaps it for an animated "Add" label, and tapping that label hands the row's
 * user to the IconClickListener. At most one row shows the label at a time: currentConfirmingIcon
 * remembers that row, hideConfirmingIcon restores it and setProgressBarVisible toggles its
 * spinner.
 */
package com.syvavia.People;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Views.CommendBorderView;
import com.syvavia.eko.Views.IconImageView;

import io.realm.Realm;

import java.util.List;

// Lists searched users, each row with an optional add or delete icon
public class GroupUserSearchViewAdapter extends BaseAdapter {

    protected Context context;
    protected Realm realm;
    /**
     * Decides per user which icon a row shows. While it is null, every row is type 0 and shows no
     * icon.
     */
    private UserSearchFragment.OnSearchUserSelectListener optProvider;

    public static final String TAG = GroupUserSearchViewAdapter.class.getSimpleName();

    private List<UserDB> users;
    /**
     * The whole row view, which is the icon container's parent, currently showing the confirm
     * label, or null. It holds a view rather than a position.
     */
    private View currentConfirmingIcon;

    /**
     * These values are both the icon kinds returned by optForSearchUser and the adapter's view
     * types. Because getViewTypeCount returns TYPE_COUNT, BaseAdapter needs every returned type to
     * lie in 0..2.
     */
    public static final int DEFAULT_NO_ICON = 0;
    public static final int DELETE_USER_ICON = 1;
    public static final int ADD_USER_ICON = 2;
    public static final int TYPE_COUNT = 3;

    public GroupUserSearchViewAdapter(Context context) {
        super();
        this.context = context;
    }

    private IconClickListener delegate;

    public void setIconClickListener(IconClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getItemViewType(int position) {
        int icon = 0;

        if (optProvider != null) {
            // The provider is asked again on every call, and getView calls this for each bind, so
            // icon changes show up on the next redraw.
            icon = optProvider.optForSearchUser(getItem(position));
        }

        return icon;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem does no such check, so it must only be called
        // with positions below getCount.
        return users == null ? 0 : users.size();
    }

    @Override
    public UserDB getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        NetworkUserHolder holder;

        // Rows are inflated and listeners attached only for new views. The listeners read the user
        // and state from view tags at click time, so they stay correct after the row is rebound to
        // another position.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.network_user_item, viewGroup, false);

            holder = new NetworkUserHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);
            holder.progressBarContainer = view.findViewById(R.id.progressBarContainer);
            holder.iconImageContainer = view.findViewById(R.id.iconImageContainer);
            holder.iconImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a tag that is present and false counts as not actionable and goes to
                    // onUnactionableIconClick. A missing tag is treated like an actionable icon.
                    if ((v.getTag(R.string.KEY_ACTIONABLE_ICON) != null) && !((Boolean) v.getTag(R.string.KEY_ACTIONABLE_ICON))) {
                        if (delegate != null) {
                            delegate.onUnactionableIconClick((UserDB) v.getTag(R.string.KEY_USER_ID));
                        }
                    } else {
                        //hide any currently confirming icons
                        hideConfirmingIcon(false);

                        //display the confirm icon
                        showConfirmingIcon((View) v.getParent());
                    }
                }
            });
            holder.iconTextContainer = view.findViewById(R.id.iconTextContainer);
            holder.iconTextContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the user that getView stored on this label container for the add and
                    // delete cases.
                    if (delegate != null) {
                        delegate.onIconClick((UserDB) v.getTag(R.string.KEY_USER_ID));
                    }
                }
            });
            holder.icon = (IconImageView) view.findViewById(R.id.icon);
            holder.iconText = (TextView) view.findViewById(R.id.iconText);

            view.setTag(holder);
        } else {
            holder = (NetworkUserHolder) view.getTag();
        }

        UserDB userDB = getItem(position);

        holder.name.setText(new User(realm, userDB).fullName());
        holder.title.setText(userDB.getPosition());

        // The LayoutParams object belongs to the recycled row, so both branches set the rule
        // explicitly. With no position text the name is centred vertically with no padding;
        // otherwise it gets 5dp top padding and sits above the title.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();
        if (TextUtils.isEmpty(userDB.getPosition())) {
            params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            holder.name.setPadding(0, 0, 0, 0);
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            holder.name.setPadding(0, Utilities.dp(5, context), 0, 0);
        }

        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_width_height_people_view);
        // Asks for the avatar at the row's pixel size through a resize URL instead of the full
        // image.
        holder.avatar.setImageURI(FrescoUtils.appendResizeUrl(userDB.getAvatar(), avatarSize));

        if (CustomNetworkValues.commendationsEnabled()) {
            holder.avatar.setDrawBorder(userDB.getLevel() > 0);
        }

        // Hidden on every bind so a recycled row doesn't keep a spinner shown for an earlier user.
        holder.progressBarContainer.setVisibility(View.GONE);

        int iconToShow = getItemViewType(position);

        switch (iconToShow) {
            case DEFAULT_NO_ICON:
                holder.iconImageContainer.setVisibility(View.GONE);
                holder.iconTextContainer.setVisibility(View.GONE);
                holder.iconImageContainer.setTag(R.string.KEY_ACTIONABLE_ICON, false);
                break;

            case DELETE_USER_ICON:
                // show the delete icon
                holder.iconImageContainer.setVisibility(View.VISIBLE);
                holder.iconTextContainer.setVisibility(View.GONE);
                holder.icon.setState(IconImageView.MINUS_ICON);
                // The user is tagged on the label container because the label's click listener is
                // what hands it to onIconClick.
                holder.iconTextContainer.setTag(R.string.KEY_USER_ID, userDB);
                holder.iconImageContainer.setTag(R.string.KEY_ACTIONABLE_ICON, true);
                break;

            case ADD_USER_ICON:
                // show the add icon
                holder.iconImageContainer.setVisibility(View.VISIBLE);
                holder.iconTextContainer.setVisibility(View.GONE);
                holder.icon.setState(IconImageView.PLUS_ICON);
                holder.iconTextContainer.setTag(R.string.KEY_USER_ID, userDB);
                holder.iconImageContainer.setTag(R.string.KEY_ACTIONABLE_ICON, true);
                break;

            // Any value outside the three known kinds is drawn like DEFAULT_NO_ICON.
            default:
                holder.iconImageContainer.setVisibility(View.GONE);
                holder.iconTextContainer.setVisibility(View.GONE);
                holder.iconImageContainer.setTag(R.string.KEY_ACTIONABLE_ICON, false);
                break;
        }

        return view;
    }

    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    public void setUsers(List<UserDB> users) {
        this.users = users;
    }

    // This method controls the flipping animation between the icon and the confirmation view
    private void showConfirmingIcon(View userRowView) {
        // Remembered so that hideConfirmingIcon or setProgressBarVisible can act on this row
        // later.
        this.currentConfirmingIcon = userRowView;

        final View iconImageContainer = userRowView.findViewById(R.id.iconImageContainer);
        final View iconTextBackground = userRowView.findViewById(R.id.iconTextBackground);
        final View iconTextContainer = userRowView.findViewById(R.id.iconTextContainer);
        final View leftCircle = userRowView.findViewById(R.id.leftCircle);
        final TextView iconText = (TextView) userRowView.findViewById(R.id.iconText);

        // set the text to "Add" and make it invisible -- we will fade it in
        iconText.setText(context.getString(R.string.add));
        // The label starts fully transparent, and the animation below fades it to alpha 1.
        iconText.setAlpha(0.f);

        iconImageContainer.setVisibility(View.GONE);
        iconTextContainer.setVisibility(View.VISIBLE);

        // set the text at 40dp as a starting position
        int startX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        // The text, its background and the left circle all start 40dp to the right and slide back
        // to 0 together over 200 ms.
        iconText.setTranslationX(startX);
        iconTextBackground.setTranslationX(startX);
        leftCircle.setTranslationX(startX);

        // animate the three pieces into place
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // withLayer exists only from API 16, hence the version branch. It renders each view on
            // a hardware layer while the animation runs.
            iconText.animate().translationX(0).alpha(1.f).setDuration(200).withLayer();
            iconTextBackground.animate().translationX(0).setDuration(200).withLayer();
            leftCircle.animate().translationX(0).setDuration(200).withLayer();
        } else {
            iconText.animate().translationX(0).alpha(1.f).setDuration(200);
            iconTextBackground.animate().translationX(0).setDuration(200);
            leftCircle.animate().translationX(0).setDuration(200);
        }
    }

    /**
     * Returns true only if a row was showing the label. The argument decides whether that row's
     * spinner stays visible after the plain icon is restored. The click handler passes false
     * before it shows a new label.
     */
    public boolean hideConfirmingIcon(boolean keepProgressBarVisibleOnLeft) {
        boolean iconWasShowing = false;

        if (currentConfirmingIcon != null) {
            iconWasShowing = true;

            currentConfirmingIcon.findViewById(R.id.iconTextContainer).setVisibility(View.GONE);
            currentConfirmingIcon.findViewById(R.id.iconImageContainer).setVisibility(View.VISIBLE);
            currentConfirmingIcon.findViewById(R.id.progressBarContainer).setVisibility(keepProgressBarVisibleOnLeft ? View.VISIBLE : View.GONE);

            // Cleared so that a second call, or setProgressBarVisible, does nothing until another
            // label is shown.
            currentConfirmingIcon = null;
        }

        return iconWasShowing;
    }

    public void setProgressBarVisible(boolean visible) {
        // Has no effect when no row is showing the confirm label.
        if (currentConfirmingIcon != null) {
            currentConfirmingIcon.findViewById(R.id.progressBarContainer).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setOptProvider(UserSearchFragment.OnSearchUserSelectListener optProvider) {
        this.optProvider = optProvider;
    }

    public interface IconClickListener {
        void onIconClick(UserDB selectedUser);
        void onUnactionableIconClick(UserDB selectedUser);
    }

    /**
     * Cached in the row's tag so recycled rows skip the findViewById lookups.
     */
    private class NetworkUserHolder {
        TextView name;
        TextView title;
        CommendBorderView avatar;
        IconImageView icon;
        TextView iconText;
        View progressBarContainer;
        View iconTextContainer;
        View iconImageContainer;
    }

}
