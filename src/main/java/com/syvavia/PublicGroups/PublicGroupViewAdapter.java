/*
 * Turns the groups of a GroupCollection into list rows. Each row shows the group picture, the
 * group name, the subject of its latest thread, a preview of that thread's last message, an unread
 * dot and the last activity time. The adapter registers itself as the collection's delegate, so
 * the collection calls refreshData when its contents change. Counts and items are read straight
 * from the collection on every call. A Realm must be set through setRealm before rows are drawn,
 * because each row builds a Group from it to reach threads, messages and unread counts.
 */
package com.syvavia.PublicGroups;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.Collections.GroupCollection;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.Message;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.Font;
import com.syvavia.eko.Utils.FrescoUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import io.realm.Realm;

/**
 * Adapter that is used to display information in a list view
 */
public class PublicGroupViewAdapter extends BaseAdapter implements GroupCollection.GroupCollectionDelegate {

    /**
     * Constants
     */
    private static final String TAG = "GROUPVIEW_ADAPTER";
    
    /**
     * Instance variables
     */
    private Context context;
    /**
     * The source of all rows. getCount and getItem read from it on every call.
     */
    private GroupCollection collection;
    private Realm realm;

    /**
     * Constructor
     * @param context       context in which the adapter is being created
     * @param collection    group collection that contains the groups to display
     */
    public PublicGroupViewAdapter(Context context, GroupCollection collection) {
        super();
        this.context = context;
        this.collection = collection;
        // After this call, the collection invokes refreshData on this adapter.
        this.collection.setDelegate(this);
        
        // Note: this class is using only one row type
    }

    /* Getters and setters */
    @Override
    public int getCount() {
        return this.collection.groupCount();
    }

    @Override
    public GroupDB getItem(int position) {
        return collection.groupForIndex(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when the order of the collection changes.
        return position;
    }
    
    public void setRealm(Realm realm) {
    	this.realm = realm;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share the one public_group layout, so any recycled view fits any position.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupHolder holder;
        View view = convertView;
        // A fresh view is inflated and its child views are looked up once into a GroupHolder
        // stored as the tag. Reused views get their holder back from the tag.
        if (view == null) {
        	LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.public_group, parent, false);
            holder = new GroupHolder();
            holder.picture = (SimpleDraweeView)view.findViewById(R.id.avatar);
            holder.picture.setHierarchy(FrescoUtils.hierarchyForHomeImage(context.getResources()));
            holder.gradient = (ImageView)view.findViewById(R.id.gradient);
            holder.title = (TextView)view.findViewById(R.id.title);
            holder.title.setTypeface(Font.RobotoMedium(context));
            holder.contentLabel = (TextView)view.findViewById(R.id.contentLabel);
            holder.lastMessage = (TextView)view.findViewById(R.id.lastMessage);
            holder.time = (TextView)view.findViewById(R.id.time);
            holder.time.setTypeface(Font.RobotoLight(context));
            holder.statusIndicator = (ImageView)view.findViewById(R.id.statusIndicator);
            view.setTag(holder);
	    }
	    else {
	    	holder = (GroupHolder)view.getTag();
	    }

        GroupDB groupDB = getItem(position);
        // Group combines the row's record with the realm to reach its threads and unread count.
        Group group = new Group(this.realm, groupDB);
        if (groupDB != null && groupDB.get_id() != null) {
        	String picUrl = groupDB.getPicture();
            if (!TextUtils.isEmpty(picUrl)) holder.picture.setImageURI(Uri.parse(picUrl));
            holder.title.setText(groupDB.getName());
            com.syvavia.Models.Thread lastThread = group.getLastThread();
            // Falls back to the no_subject text when there is no last thread or the thread has no
            // name.
            String name = (lastThread == null || lastThread.db.getName() == null) ? context.getString(R.string.no_subject) : lastThread.db.getName();
            holder.contentLabel.setText(name);

            // Setup last message
            SpannableString ss;
            Message message = null;
            if (lastThread != null) {
                message = lastThread.getLastMessage();
            }
            if (message != null) {
                // name is reused here for the sender's short name, whose length marks where the
                // lighter font starts.
                name = message.getUser().shortName();
                int messageType = message.getType();
                switch (messageType) {
                    case Message.MESSAGE_TYPE_TEXT:
                        // The body is decrypted using the message id and its stored data. For
                        // sender Ann and text hi, the preview is "Ann: hi" and the light span runs
                        // from index 3 to 7, so Ann keeps the default font.
                        ss = new SpannableString(name + ": " + KMS.get().decrypt(message.db.get_id(), message.db.getData()));
                        ss.setSpan(Font.RobotoLightSpan(context), name.length(), ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        break;
                    case Message.MESSAGE_TYPE_IMAGE:
                        // The span starts at name.length(), which assumes the formatted string
                        // begins with the name.
                        ss = new SpannableString(String.format(context.getString(R.string.sent_a_picture), name));
                        ss.setSpan(Font.RobotoLightSpan(context), name.length(), ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        break;
                    case Message.MESSAGE_TYPE_ACK:
                        ss = new SpannableString(name + ": " + context.getString(R.string.icon_check));
                        // Only the final character gets the icon font, so the check icon string is
                        // expected to be one character long.
                        ss.setSpan(Font.FontAwesomeSpan(context), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case Message.MESSAGE_TYPE_STICKER:
                        ss = new SpannableString(String.format(context.getString(R.string.sent_a_sticker), name));
                        ss.setSpan(Font.RobotoLightSpan(context), name.length(), ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        break;
                    default:
                        // Any other message type shows a fixed "new message" preview after the
                        // sender's name.
                        ss = new SpannableString(message.getUser().shortName() + ": new message");
                        ss.setSpan(Font.RobotoLightSpan(context), name.length(), ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        break;
                }
                holder.lastMessage.setText(ss);
            }
            else {
                // Cleared explicitly because a recycled row may still hold another group's
                // preview.
                holder.lastMessage.setText("");
            }

            // Setup the unread dot
            holder.statusIndicator.setVisibility(group.getUnreadCount() != 0 ? View.VISIBLE : View.GONE);

            // Setup time
            holder.time.setText(DateFormatter.HomeViewDateFormat(group.db.getLastActivity()));
        }
        return view;
    }

    /**
     * View holder group for a group row
     */
    class GroupHolder {
        SimpleDraweeView picture;
        ImageView gradient;
        TextView title;
        TextView contentLabel;
        TextView lastMessage;
        TextView time;
        ImageView statusIndicator;
    }

    @Override
    public void refreshData() {
        // Called by the collection as its delegate. notifyDataSetChanged makes the list re-read
        // getCount and redraw the visible rows.
        notifyDataSetChanged();
    }
}
