/*
 * Lists the user's groups on the home screen, building each row from a GroupDB taken from the
 * GroupCollection. Rows use one of two layouts: a broadcast layout for announcement groups and a
 * shared layout for every other type. Each layout caches its subviews in a holder stored in the
 * row's tag. Both layouts show the picture, a preview of the last thread's last message (text
 * messages are decrypted through KMS), the unread indicator and the last activity time. The
 * collection calls back through refreshData to redraw the list. setRealm must be called before
 * rows are bound, because getView hands the realm to Group and User lookups.
 */
package com.syvavia.Home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Collections.GroupCollection;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.Message;
import com.syvavia.Models.Thread;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.Font;
import com.syvavia.eko.Utils.FrescoUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import io.realm.Realm;

public class HomeViewAdapter extends BaseAdapter
	implements GroupCollection.GroupCollectionDelegate
{
	/**
	 * Used for inflating layouts and for reading resources, strings and fonts while binding rows.
	 */
	private Context context;

	/**
	 * Source of the rows; the constructor registers this adapter as its delegate, so changes in
	 * the collection come back through refreshData.
	 */
	private GroupCollection collection;

	private static final String TAG = "HOMEVIEW_ADAPTER";

	/**
	 * View type values must stay within 0 to getViewTypeCount() - 1, because ListView uses them to
	 * index its pools of recycled views; 0 and 1 fit the count of 2.
	 */
	private static final int GROUP_TYPE_ANNOUNCEMENT = 1;

	private static final int GROUP_TYPE_PRIVATE = 0;

	/**
	 * Null until setRealm is called; getView passes it to the Group constructor and to
	 * User.getFirstNotSelf.
	 */
	private Realm realm;

	public HomeViewAdapter(Context context, GroupCollection collection) {
		this.context = context;
		this.collection = collection;
		this.collection.setDelegate(this);
	}

	@Override
	public int getCount() {
		return collection.groupCount();
	}

	@Override
	public GroupDB getItem(int position) {
		return collection.groupForIndex(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever the collection reorders or
		// removes groups.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Only announcement groups get the broadcast layout; direct chats, group chats and all
		// other types share the private layout.
		return getItem(position).getGroupType() == GroupType.Announcement ?
			GROUP_TYPE_ANNOUNCEMENT :
			GROUP_TYPE_PRIVATE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// ListView only hands back a recycled view of the same type, so each branch can safely
		// cast view.getTag() to the holder that branch created.
		int type = getItemViewType(position);
		switch (type)
		{
			case GROUP_TYPE_PRIVATE:
			{
				GroupHolder vh;
				// On a fresh view, the subviews are found and the typefaces and image hierarchy
				// are applied only once; later binds just reuse the holder.
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.home_group, parent, false);
					vh = new GroupHolder();
					vh.picture = (SimpleDraweeView) view.findViewById(R.id.avatar);
					GenericDraweeHierarchy hierarchy = FrescoUtils.hierarchyForHomeImage(context.getResources());
					vh.picture.setHierarchy(hierarchy);
					vh.title = (TextView) view.findViewById(R.id.title);
					vh.title.setTypeface(Font.RobotoMedium(context));
					vh.contentLabel = (TextView) view.findViewById(R.id.contentLabel);
					vh.lastMessage = (TextView) view.findViewById(R.id.lastMessage);
					vh.time = (TextView) view.findViewById(R.id.time);
					vh.time.setTypeface(Font.RobotoLight(context));
					vh.statusIndicator = (ImageView) view.findViewById(R.id.statusIndicator);
					vh.fastchatIcon = (ImageView) view.findViewById(R.id.fastchat_image);
					view.setTag(vh);
				} else {
					vh = (GroupHolder) view.getTag();
				}

				GroupDB groupDB = getItem(position);
				Group group = new Group(realm, groupDB);
				// A row with no item or no id is left showing whatever the recycled view last
				// displayed.
				if(groupDB == null || groupDB.get_id() == null) {
					break;
				}

				String pictureUrl = groupDB.getPicture();
				// A direct chat without its own picture falls back to the avatar of the first
				// member who is not the current user; if no such member exists, the URL stays
				// empty.
				if(TextUtils.isEmpty(pictureUrl) && groupDB.getGroupType() == GroupType.DirectChat) {
					UserDB other = User.getFirstNotSelf(realm, groupDB.getUsers());
					pictureUrl = other != null ? other.getAvatar() : pictureUrl;
				}
				int avatarWidthPx = context.getResources().getDimensionPixelSize(R.dimen.avatar_width_height);
				// The private row passes a single pixel size, taken from the avatar dimension, to
				// appendResizeUrl.
				vh.picture.setImageURI(FrescoUtils.appendResizeUrl(pictureUrl, avatarWidthPx));

				vh.title.setText(groupDB.getName());

				Thread thread = group.getLastThread();
				// Fast chat groups hide the subject line; other groups show the last thread's
				// name, or the no_subject string when there is no thread or name.
				boolean hideSubject = GroupType.FAST_CHAT_GROUPS.contains(groupDB.getGroupType());
				vh.contentLabel.setText(thread != null && thread.db.getName() != null ?
					thread.db.getName() : context.getString(R.string.no_subject));
				vh.contentLabel.setVisibility(hideSubject ? View.GONE: View.VISIBLE);

				// The icon is made visible first because a recycled row may have had it hidden.
				// Private and Network both map to the workspace icon, and any type not matched
				// below hides it.
				vh.fastchatIcon.setVisibility(View.VISIBLE);
				int groupType = GroupType.parse(groupDB.getType());
				if (GroupType.DirectChat == groupType)
					vh.fastchatIcon.setImageResource(R.drawable.ic_menu_direct_message);
				else if (GroupType.GroupChat == groupType)
					vh.fastchatIcon.setImageResource(R.drawable.ic_menu_group_chat);
				else if (GroupType.Private == groupType)
					vh.fastchatIcon.setImageResource(R.drawable.ic_menu_workspace);
				else if (GroupType.Network == groupType)
					vh.fastchatIcon.setImageResource(R.drawable.ic_menu_workspace);
				else
					vh.fastchatIcon.setVisibility(View.GONE);

				Message message = null;
				if (thread != null) { message = thread.getLastMessage(); }
				if (message != null)
				{
					String sender = message.getUser().shortName();
					SpannableString label;

					switch (message.getType())
					{
						case Message.MESSAGE_TYPE_TEXT:
						{
							// The stored data is decrypted with the message id as its key. The
							// light span runs from the end of the sender's name to the end of the
							// label, so for sender "Ann" and text "hi" the label "Ann: hi" gets
							// the span from 3 to 7.
							label = new SpannableString(sender + ": " + KMS.get().decrypt(message.db.get_id(), message.db.getData()));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}

						case Message.MESSAGE_TYPE_IMAGE:
						{
							// The span starts at sender.length(), so it separates the name from
							// the rest only when the format string puts the sender first.
							label = new SpannableString(String.format(context.getString(R.string.sent_a_picture), sender));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}

						case Message.MESSAGE_TYPE_STICKER:
						{
							label = new SpannableString(String.format(context.getString(R.string.sent_a_sticker), sender));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}

						case Message.MESSAGE_TYPE_ACK:
						{
							// Only the last character, the check icon, gets the FontAwesome span;
							// for sender "Ann" with a one-character icon the label "Ann: ✓" has
							// length 6 and the span covers 5 to 6.
							label = new SpannableString(sender + ": " + context.getString(R.string.icon_check));
							label.setSpan(Font.FontAwesomeSpan(context), label.length() - 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						}
						case Message.MESSAGE_TYPE_VIDEO:
						{
							label = new SpannableString(String.format(context.getString(R.string.sent_a_video), sender));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}
						default:
						{
							// Any other message type shows the sender followed by a fixed English
							// text.
							label = new SpannableString(message.getUser().shortName() + ": new message");
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
					vh.lastMessage.setText(label);
				}
				else
				{
					// Cleared so that a recycled row does not keep the preview from the group it
					// showed before.
					vh.lastMessage.setText("");
				}

				// The dot shows while the group has any unread messages.
				vh.statusIndicator.setVisibility(group.getUnreadCount() == 0 ?
					View.GONE :
					View.VISIBLE);
				vh.time.setText(DateFormatter.HomeViewDateFormat(group.db.getLastActivity()));
				break;
			}

			case GROUP_TYPE_ANNOUNCEMENT:
			{
				AnnouncementHolder vah;
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.home_announcement, parent, false);
					vah = new AnnouncementHolder();
					vah.picture = (SimpleDraweeView) view.findViewById(R.id.avatar);
					GenericDraweeHierarchy hierarchy = FrescoUtils.hierarchyForHomeImage(context.getResources());
					vah.picture.setHierarchy(hierarchy);
					vah.lastMessage = (TextView) view.findViewById(R.id.lastMessage);
					vah.time = (TextView) view.findViewById(R.id.time);
					vah.time.setTypeface(Font.RobotoLight(context));
					TextView broadcastText = (TextView) view.findViewById(R.id.broadcastText);
					// The broadcast badge is tinted with the network's primary color, and it is
					// built only when the row is inflated.
					Drawable bg = CustomNetworkAssetCreator.GenerateRectDrawable(CustomNetworkValues.PrimaryColor(), R.dimen.button_corner_rad);

					// View.setBackground exists from API 16; older versions need the deprecated
					// setBackgroundDrawable.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						broadcastText.setBackground(bg);
					} else {
						broadcastText.setBackgroundDrawable(bg);
					}

					vah.statusIndicator = (ImageView) view.findViewById(R.id.statusIndicator);
					view.setTag(vah);
				} else {
					vah = (AnnouncementHolder) view.getTag();
				}

				GroupDB groupDB = getItem(position);
				Group group = new Group(realm, groupDB);
				if(groupDB == null || groupDB.get_id() == null) {
					break;
				}
				int avatarSizePx = context.getResources().getDimensionPixelSize(R.dimen.avatar_width_height);
				// Announcements show only the group picture, requested as a square of avatarSizePx
				// by avatarSizePx pixels.
				vah.picture.setImageURI(FrescoUtils.appendResizeUrl(groupDB.getPicture(), avatarSizePx, avatarSizePx));

				Thread thread = group.getLastThread();

				Message message = null;
				if (thread != null) { message = thread.getLastMessage(); }
				if (message != null)
				{
					// The preview uses the same label rules as the private row.
					String sender = message.getUser().shortName();
					SpannableString label;

					switch (message.getType())
					{
						case Message.MESSAGE_TYPE_TEXT:
						{
							label = new SpannableString(sender + ": " + KMS.get().decrypt(message.db.get_id(), message.db.getData()));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}

						case Message.MESSAGE_TYPE_IMAGE:
						{
							label = new SpannableString(String.format(context.getString(R.string.sent_a_picture), sender));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}

						case Message.MESSAGE_TYPE_STICKER:
						{
							label = new SpannableString(String.format(context.getString(R.string.sent_a_sticker), sender));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}

						case Message.MESSAGE_TYPE_ACK:
						{
							label = new SpannableString(sender + ": " + context.getString(R.string.icon_check));
							label.setSpan(Font.FontAwesomeSpan(context), label.length() - 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						}
						case Message.MESSAGE_TYPE_VIDEO:
						{
							label = new SpannableString(String.format(context.getString(R.string.sent_a_video), sender));
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							break;
						}
						default:
						{
							label = new SpannableString(message.getUser().shortName() + ": new message");
							label.setSpan(Font.RobotoLightSpan(context), sender.length(), label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
					vah.lastMessage.setText(label);
				}
				else
				{
					// Cleared so that a recycled announcement row shows no stale preview.
					vah.lastMessage.setText("");
				}

				vah.statusIndicator.setVisibility(group.getUnreadCount() == 0 ?
					View.GONE :
					View.VISIBLE);
				vah.time.setText(DateFormatter.HomeViewDateFormat(group.db.getLastActivity()));
				break;
			}
		}
		return view;
	}

	/**
	 * Must be called before the list first draws, and the realm must stay open while rows are
	 * bound.
	 */
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	@Override
	public void refreshData() {
		// Invoked by the collection through the delegate; ListView then calls getCount again and
		// rebinds the visible rows.
		notifyDataSetChanged();
	}

	/**
	 * Holds the subviews of a private-layout row, so binding skips findViewById.
	 */
	private class GroupHolder
	{
		ImageView fastchatIcon;
		SimpleDraweeView picture;
		TextView title;
		TextView contentLabel;
		TextView lastMessage;
		TextView time;
		ImageView statusIndicator;
	}

	/**
	 * Broadcast rows have no title, subject or type icon, so this holder keeps only four views.
	 */
	private class AnnouncementHolder
	{
		SimpleDraweeView picture;
		TextView lastMessage;
		TextView time;
		ImageView statusIndicator;
	}
}
