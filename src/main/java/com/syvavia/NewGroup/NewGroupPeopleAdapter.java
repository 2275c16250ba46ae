/*
 * Shows a pickable list of people for a new group: the account's contacts come first, then the
 * users held in a UserCollection, each section under its own sticky header. When a filtered list
 * is given to showFilteredResults, that list replaces both sections and no real headers are drawn.
 * The constructor registers the adapter with the collection's itemsUpdated, and cleanUp undoes
 * that registration. Each row shows a name, either the job position or a reachability status
 * chosen by the ReachabilityPermission, an avatar, and a selection mark taken from the option
 * provider. Tapping a row's icon reports that row's user id to the IconClickListener.
 */
package com.syvavia.NewGroup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Collections.UserCollection;
import com.syvavia.Models.Account;
import com.syvavia.Models.AccountDB;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.People.ContactsManager;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.Font;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Views.CommendBorderView;

import io.realm.Realm;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NewGroupPeopleAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * View type and header id for rows in the contacts section; NETWORK_CONTACT marks rows taken
     * from the collection, and filtered mode uses -1 for both.
     */
    private static final int CONTACT = 0;
    private static final int NETWORK_CONTACT = 1;

    /**
     * May stay null, in which case icon taps do nothing.
     */
    private IconClickListener delegate;

    /**
     * Undoes the register call made in the constructor, so the collection stops notifying this
     * adapter; call it once the adapter is no longer used.
     */
    public void cleanUp() {
        collection.itemsUpdated.unregister(this);
    }

    /**
     * Only a true value refreshes the list; false is ignored.
     */
    public void onEventMainThread(Boolean updated) {
        if (updated) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Picks which of the user's reachability flags isUserReachable reads.
     */
    public enum ReachabilityPermission {
        Chat,
        Team
    }

    /**
     * Built once in the constructor and shared by every selected row's icon.
     */
    private LayerDrawable selectedCircle;
    private AccountDB accountDB;
    private Context context;
    private Realm realm;
    private UserCollection collection;
    private PeopleAdapterOptionProvider optProvider;
    /**
     * The last filtered list is kept after switching back to full mode, but only
     * showingFilteredResults decides which source getCount and getItem read.
     */
    private List<UserDB> filteredResults = null;
    private boolean showingFilteredResults = false;

    private final ReachabilityPermission mPermission;

    /**
     * Must be set before the first getView, which calls isUserSelected without a null check.
     */
    public interface PeopleAdapterOptionProvider {
        boolean isUserSelected(UserDB user);
    }

    public interface IconClickListener {
        void onIconClick(String userId);
    }

    /**
     * Reads the account from the given Realm once, and registers for collection updates at once,
     * so cleanUp should follow.
     */
    public NewGroupPeopleAdapter(Context context, final Realm realm, UserCollection collection, ReachabilityPermission permission) {
        this.context = context;
        this.selectedCircle = CustomNetworkAssetCreator.GenerateSelectedCircle(context.getResources());
        this.realm = realm;
        this.collection = collection;
        this.accountDB = Account.getAccount(realm).db;
        collection.itemsUpdated.register(this);

        mPermission = permission;
    }

    public void setIconClickListener(IconClickListener delegate) {
        this.delegate = delegate;
    }

    public void setOptionProvider(PeopleAdapterOptionProvider provider) {
        this.optProvider = provider;
    }

    @Override
    public int getCount() {
        // Full mode counts contacts plus collection users; for example 3 contacts and 5 users give
        // 8 rows, with positions 0 to 2 as contacts and 3 to 7 as users.
        if (showingFilteredResults) return this.filteredResults.size();
        return ContactsManager.contactsCount(realm) + this.collection.userCount();
    }

    @Override
    public UserDB getItem(int position) {
        if (showingFilteredResults) {
            return this.filteredResults.get(position);
        } else {
            // Positions past the contacts are shifted down by the contact count; with 3 contacts,
            // position 4 reads collection index 1.
            return position < ContactsManager.contactsCount(realm) ? accountDB.getContacts().get(position) : collection.userForIndex(position - ContactsManager.contactsCount(realm));
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a user when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetworkUserHolder networkUserHolder;
        View view;

        // A fresh view is inflated and given a holder only when nothing can be recycled; a reused
        // view carries its holder in its tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.people_user_item, parent, false);

            networkUserHolder = new NetworkUserHolder();
            networkUserHolder.icon = (ImageView)view.findViewById(R.id.icon);
            networkUserHolder.iconImageContainer = view.findViewById(R.id.iconImageContainer);
            // The listener reads the user id tag when the click happens, so a recycled view
            // reports the user it shows at that moment, not the one it was built for.
            final View finalView = view;
            networkUserHolder.iconImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(delegate != null) {
                        delegate.onIconClick((String)finalView.getTag(R.integer.people_view_user_id));
                    }
                }
            });
            networkUserHolder.name = (TextView) view.findViewById(R.id.name);
            networkUserHolder.title = (TextView) view.findViewById(R.id.title);
            networkUserHolder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);

            view.setTag(networkUserHolder);
        } else {
            networkUserHolder = (NetworkUserHolder)convertView.getTag();
            view = convertView;
        }

        final Resources res = context.getResources();
        UserDB userDB = getItem(position);

        // this refers to the UserId of the userDB
        view.setTag(R.integer.people_view_user_id, userDB.get_id());
        final String title = userDB.getPosition();

        networkUserHolder.name.setText(new User(realm, userDB).fullName());

        // Unreachable users show their reachability status in place of their position and get a
        // grey name; either text line is hidden when it is empty.
        if (!isUserReachable(userDB)) {
            final String reason = userDB.getReachabilityStatus();
            networkUserHolder.title.setText(reason);
            networkUserHolder.title.setVisibility(TextUtils.isEmpty(reason) ? View.GONE : View.VISIBLE);
            networkUserHolder.name.setTextColor(res.getColor(R.color.EkoSettingGrey));
        } else {
            networkUserHolder.title.setText(title);
            networkUserHolder.title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            networkUserHolder.name.setTextColor(res.getColor(R.color.Black));
        }

        // The avatar URL is sized to the people-view avatar dimension in pixels.
        networkUserHolder.avatar.setImageURI(FrescoUtils.appendResizeUrl(userDB.getAvatar(), res.getDimensionPixelSize(R.dimen.avatar_width_height_people_view)));
        // The border is drawn for any level above zero, and it is only set when commendations are
        // enabled.
        if (CustomNetworkValues.commendationsEnabled()) {
            networkUserHolder.avatar.setDrawBorder(userDB.getLevel() > 0);
        }
        // Unselected rows clear the icon, so a recycled row never keeps the mark of its previous
        // user.
        networkUserHolder.icon.setImageDrawable(optProvider.isUserSelected(userDB) ? this.selectedCircle : null);

        return view;
    }

    /**
     * Anything other than Chat or Team, which here means a null permission, gives false, so every
     * user then shows as unreachable.
     */
    public boolean isUserReachable(UserDB user) {
        if (ReachabilityPermission.Chat.equals(mPermission)) {
           return user.isReachabilityPermissionChat();
        }
        if (ReachabilityPermission.Team.equals(mPermission)) {
            return user.isReachabilityPermissionTeam();
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Filtered rows all share type -1, and in full mode the rule matches getHeaderId.
        if (showingFilteredResults) return -1;
        return position < ContactsManager.contactsCount(realm) ? CONTACT : NETWORK_CONTACT;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // In filtered mode each header is a new empty FrameLayout and the recycled view is not
        // used.
        if (showingFilteredResults) return new FrameLayout(context);

        final Context context = parent.getContext();
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.header_row_contact, parent, false);
            holder.headerText = (TextView)convertView.findViewById(R.id.headerRowText);
            holder.headerText.setTypeface(Font.RobotoMedium(context));
            holder.hintHeader = (TextView)convertView.findViewById(R.id.hintHeader);
            holder.hintHeader.setTypeface(Font.RobotoMedium(context));
            holder.hint = (TextView)convertView.findViewById(R.id.hint);
            holder.hint.setText(R.string.hint_no_favorites);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        // The network section title is formatted with the network's name, or with "Network" when
        // the account has no network.
        final NetworkDB network = Account.getAccount(realm).db.getNetwork();
        String headerText;
        if (getItemViewType(position) == CONTACT) {
            headerText = context.getString(R.string.my_favorites);
        } else {
            headerText = String.format(context.getString(R.string.contacts), network != null ? network.getName() : "Network");
        }
        holder.headerText.setText(headerText);

        // When there are no contacts, the network section header also shows a favorites subheader
        // and the no-favorites hint; every other header hides both.
        if (ContactsManager.contactsCount(realm) == 0 && getHeaderId(position) == NETWORK_CONTACT) {
            holder.hint.setVisibility(View.VISIBLE);
            holder.hintHeader.setVisibility(View.VISIBLE);
            holder.hintHeader.setText(context.getString(R.string.my_favorites));
        }else{
            holder.hint.setVisibility(View.GONE);
            holder.hintHeader.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every filtered row returns the same id -1, so they all fall under one blank header.
        if (showingFilteredResults) return -1;
        return position < ContactsManager.contactsCount(realm) ? CONTACT : NETWORK_CONTACT;
    }

    private class HeaderViewHolder {
        TextView headerText;
        TextView hintHeader;
        TextView hint;
    }

    private class NetworkUserHolder {
        TextView name;
        TextView title;
        CommendBorderView avatar;
        ImageView icon;
        View iconImageContainer;
    }

    /**
     * Null switches back to the full list and any non-null list switches to it; both paths refresh
     * the list.
     */
    public void showFilteredResults(List<UserDB> filteredResults) {
        if (filteredResults == null) {
            this.showingFilteredResults = false;
            this.notifyDataSetChanged();
        } else {
            this.showingFilteredResults = true;
            this.filteredResults = filteredResults;
            this.notifyDataSetChanged();
        }
    }
}
