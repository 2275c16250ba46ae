/*
 * Feeds a sticky-header list of people. It shows the account's favourite contacts first and then
 * the users of a UserCollection, or, in filtered mode, a caller-supplied list without section
 * headers. Positions are split by ContactsManager.contactsCount, which is read afresh on each
 * call. Positions below it map into the account's contacts, and the rest map into the collection,
 * offset by that count. The same split drives item types, view types and header ids. The
 * constructor registers with the collection's itemsUpdated event, so cleanUp has to be called to
 * unregister. Tapping the star on a network row reports the row's user id to the IconClickListener
 * and shows that row's spinner.
 */
package com.syvavia.People;

import android.content.Context;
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
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Font;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Views.CommendBorderView;

import io.realm.Realm;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PeopleAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    // View Types

    private static final int CONTACT = 0;
    /**
     * Both constants act as view type and header id for the two sections.
     */
    private static final int NETWORK_CONTACT = 1;

    // Fields

    private Realm realm;
    private Context context;

    private IconClickListener delegate;

    private UserCollection collection;
    private AccountDB accountDB;

    /**
     * Read only while showingFilteredResults is true. Leaving filtered mode keeps the old
     * reference.
     */
    private List<UserDB> filteredResults = null;

    private volatile boolean showingFilteredResults = false;

    // Lifecycle

    public PeopleAdapter(Context context, Realm realm, UserCollection collection) {
        super();

        this.context = context;
        this.realm = realm;
        this.collection = collection;
        // Captured once. getItem reads contacts from this object while the count comes fresh from
        // ContactsManager.
        this.accountDB = Account.getAccount(realm).db;

        // Registers this adapter so that onEventMainThread receives the collection's update
        // events.
        this.collection.itemsUpdated.register(this);
    }

    public void onEventMainThread(Boolean shouldReload) {
        // Only an event carrying true redraws the list.
        if (shouldReload) {
            notifyDataSetChanged();
        }
    }

    public void cleanUp() {
        collection.itemsUpdated.unregister(this);
    }

    // Public Methods

    public void setIconClickListener(IconClickListener delegate) {
        this.delegate = delegate;
    }

    // Adapter Part

    @Override
    public int getCount() {
        // For example, 3 contacts and 10 collection users give 13 rows. In filtered mode only the
        // filtered list counts.
        return showingFilteredResults ? filteredResults.size() : ContactsManager.contactsCount(realm) + collection.userCount();
    }

    @Override
    public UserDB getItem(int position) {
        // With 3 contacts, position 2 gives contacts.get(2), while position 5 gives
        // collection.userForIndex(2).
        return showingFilteredResults ? filteredResults.get(position) : position < ContactsManager.contactsCount(realm) ? accountDB.getContacts().get(position) : collection.userForIndex(position - ContactsManager.contactsCount(realm));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        NetworkUserHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.people_user_item, container, false);

            holder = new NetworkUserHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.iconImageContainer = view.findViewById(R.id.iconImageContainer);
            holder.progressBarContainer = view.findViewById(R.id.progressBarContainer);

            final View finalView = view;
            final NetworkUserHolder finalHolder = holder;

            // The listener takes the user id from the row tag at click time. getView rewrites that
            // tag on every bind, so a recycled row reports its current user. The spinner is shown
            // only when a delegate exists and is hidden again on the next bind.
            holder.iconImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.onIconClick((String) finalView.getTag(R.integer.people_view_user_id));
                        finalHolder.progressBarContainer.setVisibility(View.VISIBLE);
                    }
                }
            });

            holder.name = (TextView) view.findViewById(R.id.name);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);

            view.setTag(holder);
        } else {
            holder = (NetworkUserHolder) view.getTag();
        }

        UserDB userDB = getItem(position);

        // Uses an integer resource id as the tag key, keeping this value apart from the holder
        // stored with plain setTag.
        view.setTag(R.integer.people_view_user_id, userDB.get_id());

        String fullName;
        String firstName = userDB.getFirstname();
        String lastName = userDB.getLastname();

        // combine the users firstname and lastname
        fullName = firstName + " " + lastName;

        // if both are empty use the email
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            // The email replaces the name only when both parts are empty; if one part is present,
            // the joined string is kept.
            fullName = userDB.getEmail();
        }

        String userPosition = userDB.getPosition();
        // True only for the favourites section. Filtered rows get type -1, so they count as
        // non-favourites and show the star container.
        boolean isFavorite = getItemViewType(position) == CONTACT;

        holder.name.setText(fullName);
        holder.title.setText(userPosition);
        holder.title.setVisibility(TextUtils.isEmpty(userPosition) ? View.GONE : View.VISIBLE);

        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_width_height_people_view);
        holder.avatar.setImageURI(FrescoUtils.appendResizeUrl(userDB.getAvatar(), avatarSize));

        if (CustomNetworkValues.commendationsEnabled()) {
            holder.avatar.setDrawBorder(userDB.getLevel() > 0);
        }

        User user = new User(realm, userDB);

        // The star is hidden on the signed-in user's own row. Its container is hidden for every
        // favourites row, so only non-favourite rows offer it. The star is yellow when the user is
        // already a contact and gray otherwise.
        holder.icon.setVisibility(user.isSelf() ? View.GONE : View.VISIBLE);
        holder.iconImageContainer.setVisibility(isFavorite ? View.GONE : View.VISIBLE);
        holder.icon.setImageResource(user.isContact() ? R.drawable.ic_fav_yellow : R.drawable.ic_fav_gray);
        holder.progressBarContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for every row in filtered mode. Otherwise it returns CONTACT below the
        // contact count and NETWORK_CONTACT at or above it.
        return showingFilteredResults ? -1 : position < ContactsManager.contactsCount(realm) ? CONTACT : NETWORK_CONTACT;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        if (showingFilteredResults) {
            // In filtered mode every row shares header id -1 and gets an empty FrameLayout, so no
            // visible header appears.
            return new FrameLayout(context);
        } else {
            Context context = parent.getContext();
            HeaderViewHolder holder;

            // A recycled filtered-mode header is a bare FrameLayout without a holder.
            if (view == null || !(view.getTag() instanceof HeaderViewHolder)) {
                holder = new HeaderViewHolder();

                view = LayoutInflater.from(context).inflate(R.layout.header_row_contact, parent, false);
                holder.headerText = (TextView) view.findViewById(R.id.headerRowText);
                holder.headerText.setTypeface(Font.RobotoMedium(context));
                holder.hintHeader = (TextView) view.findViewById(R.id.hintHeader);
                holder.hintHeader.setTypeface(Font.RobotoMedium(context));
                holder.hint = view.findViewById(R.id.hint);

                view.setTag(holder);
            } else {
                holder = (HeaderViewHolder) view.getTag();
            }

            NetworkDB network = Account.getAccount(realm).db.getNetwork();

            String headerText;
            boolean isFavorite = getItemViewType(position) == CONTACT;

            if (isFavorite) {
                headerText = context.getString(R.string.my_favorites);
            } else {
                // Puts the network's name into the contacts header string, and uses "Network" when
                // the account has no network.
                headerText = String.format(context.getString(R.string.contacts), network != null ? network.getName() : "Network");
            }

            holder.headerText.setText(headerText);

            // The favourites hint appears on the network header only when the account has no
            // contacts. In that case every row is in the network section, and no favourites header
            // exists.
            if (ContactsManager.contactsCount(realm) == 0 && getHeaderId(position) == NETWORK_CONTACT) {
                holder.hint.setVisibility(View.VISIBLE);
                holder.hintHeader.setVisibility(View.VISIBLE);
                holder.hintHeader.setText(context.getString(R.string.my_favorites));
            } else {
                holder.hint.setVisibility(View.GONE);
                holder.hintHeader.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Uses the same split as getItemViewType. Consecutive rows that share an id share one
        // sticky header, so contacts get one header and network users another.
        return showingFilteredResults ? -1 : position < ContactsManager.contactsCount(realm) ? CONTACT : NETWORK_CONTACT;
    }

    // Filtering

    public void showFilteredResults(List<UserDB> userDBList) {
        // Null leaves filtered mode. Any other list, even an empty one, enters filtered mode with
        // that list. Both paths redraw.
        if (userDBList == null) {
            showingFilteredResults = false;
            notifyDataSetChanged();
        } else {
            showingFilteredResults = true;
            filteredResults = userDBList;
            notifyDataSetChanged();
        }
    }

    // ViewHolders

    private class NetworkUserHolder {
        TextView name;
        TextView title;
        CommendBorderView avatar;
        ImageView icon;
        View progressBarContainer;
        View iconImageContainer;
    }

    private class HeaderViewHolder {
        TextView headerText;
        TextView hintHeader;
        View hint;
    }

    // Delegate Protocols

    public interface IconClickListener {
        /**
         * Receives the row's user id string taken from the row tag, not the user object.
         */
        public void onIconClick(String userID);
    }
}
