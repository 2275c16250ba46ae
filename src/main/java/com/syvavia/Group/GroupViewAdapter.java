/*
 * Rows map onto the collection shifted by one: getItem answers row 0 from Group's
 * general-discussion lookup and row n from threadForIndex(n - 1). getItemViewType wraps each topic
 * in a Thread to count its pictures. getView inflates the discussion layout or the shared topic
 * layout, caches the views in a ThreadHolder, and fills text, avatar and pictures from the Thread
 * wrapper. Those lookups and wrappers read the Realm given to setRealm, which is null until set.
 * Taps on avatars and pictures reach the optional AvatarClickListener with the id kept in the
 * tapped view's tag.
 */
package com.syvavia.Group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.Collections.ThreadCollection;
import com.syvavia.Models.Group;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.Thread;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.User;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.FrescoUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import io.realm.Realm;

import java.util.ArrayList;

/**
 * Rows of a group's thread list: the general discussion first, then the collection's topics. A
 * topic row shows up to three of the pictures its author posted at its start, and its view type
 * says how many. The adapter refreshes on the collection's itemsUpdated events until cleanUp.
 */
public class GroupViewAdapter extends BaseAdapter {

    /**
     * onAvatarClick gets the topic author's uid and onImageClick gets the picture message's _id,
     * both read from the tapped view's tag.
     */
    public interface AvatarClickListener {
        void onAvatarClick(String userId);
        void onImageClick(String messageId);
    }

    /**
     * Android needs each returned view type to lie in 0 to getViewTypeCount() - 1, so these five
     * stay 0..4 and getViewTypeCount stays 5; ListView only hands back a recycled view of the same
     * type.
     */
    private static final int TYPE_TOPIC = 0;
    private static final int TYPE_DISCUSSION = 1;
    private static final int TYPE_TOPIC_ONE_IMAGE = 2;
    private static final int TYPE_TOPIC_TWO_IMAGES = 3;
    private static final int TYPE_TOPIC_THREE_IMAGES = 4;

    /**
     * Matches the three image views of the topic layout, so imageMessagesWithLimit fetches no more
     * pictures than a row can show.
     */
    private static final int MAX_IMAGES = 3;

    protected Context context;
    protected ThreadCollection threads;
    protected Realm realm;

    private AvatarClickListener avatarClickListener;

    public GroupViewAdapter(Context context, ThreadCollection threads) {
        this.context = context;
        this.threads = threads;
        // Registered from construction on; cleanUp must run when the list goes away, or the
        // collection's bus keeps this adapter and keeps refreshing it.
        threads.itemsUpdated.register(this);
    }

    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    public void setAvatarClickListener(AvatarClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    public void cleanUp() {
        threads.itemsUpdated.unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Boolean updated) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One row for the general discussion ahead of the topics.
        return threads.threadCount() + 1;
    }

    /**
     * Row 0 is the general discussion, null while it is not stored yet.
     */
    @Override
    public ThreadDB getItem(int position) {
        if (position == 0) {
            return Group.getGeneralDiscussionThread(realm, threads.getGroupId());
        }
        return threads.threadForIndex(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it stays with the row rather than with a thread when topics
        // move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_DISCUSSION;
        }
        // Counts up to ten pictures and buckets them: 0 gives TYPE_TOPIC, 1 and 2 get their own
        // types, and 3 or more (say 5) gives TYPE_TOPIC_THREE_IMAGES, so rows with equal buckets
        // share recycled views.
        Thread thread = new Thread(realm, getItem(position));
        int numberOfImages = thread.imageMessageCountWithLimit(10);
        if (numberOfImages >= 3) {
            return TYPE_TOPIC_THREE_IMAGES;
        } else if (numberOfImages == 2) {
            return TYPE_TOPIC_TWO_IMAGES;
        } else if (numberOfImages == 1) {
            return TYPE_TOPIC_ONE_IMAGE;
        }
        return TYPE_TOPIC;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ThreadHolder holder;
        boolean discussion = getItemViewType(position) == TYPE_DISCUSSION;
        if (view == null) {
            // All four topic types share group_topic; the image loop below sets each picture's
            // visibility, whatever the recycled view showed before.
            view = LayoutInflater.from(context).inflate(discussion ? R.layout.group_discussion : R.layout.group_topic, parent, false);
            holder = new ThreadHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.lastMessage = (TextView) view.findViewById(R.id.lastMessage);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.statusIndicator = (ImageView) view.findViewById(R.id.statusIndicator);
            // Only the topic layout has avatar, name and pictures; in a discussion holder these
            // stay null, and discussion rows never touch them.
            if (!discussion) {
                holder.avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a listener or an id in the tag, the tap does nothing.
                        if (avatarClickListener != null && v.getTag() != null) {
                            avatarClickListener.onAvatarClick((String) v.getTag());
                        }
                    }
                });
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.images = new SimpleDraweeView[] {
                        (SimpleDraweeView) view.findViewById(R.id.image1),
                        (SimpleDraweeView) view.findViewById(R.id.image2),
                        (SimpleDraweeView) view.findViewById(R.id.image3)
                };
                for (SimpleDraweeView image : holder.images) {
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hidden picture slots carry a null tag, so a tap on them is dropped.
                            if (avatarClickListener != null && v.getTag() != null) {
                                avatarClickListener.onImageClick((String) v.getTag());
                            }
                        }
                    });
                }
            }
            // The holder rides on the row's root view, while the avatar and picture views use
            // their own tags for ids.
            view.setTag(holder);
        } else {
            holder = (ThreadHolder) view.getTag();
        }

        ThreadDB threadDB = getItem(position);

        if (discussion) {
            // Set before the null check, so the discussion row keeps its title while its thread is
            // not stored yet.
            holder.title.setText(R.string.general_discussion);
        }

        // Without a stored thread, the recycled preview, time and indicator are blanked and
        // nothing else is filled.
        if (threadDB == null) {
            holder.lastMessage.setText("");
            holder.time.setText("");
            holder.statusIndicator.setVisibility(View.GONE);
            return view;
        }

        Thread thread = new Thread(realm, threadDB);

        if (!discussion) {
            holder.title.setText(threadDB.getName());

            User user = thread.getUser();
            // The author's uid goes in the tag for onAvatarClick.
            holder.avatar.setTag(threadDB.getUid());
            // Without a stored author, the image is set to null and the name to empty, so a
            // recycled row shows nothing from its earlier thread.
            holder.avatar.setImageURI(user.db != null ? FrescoUtils.appendResizeUrl(user.db.getAvatar(),
                    context.getResources().getDimensionPixelSize(R.dimen.avatar_width_height)) : null);
            holder.name.setText(user.db != null ? user.shortName() : "");

            ArrayList<MessageDB> images = thread.imageMessagesWithLimit(MAX_IMAGES);
            int imageSize = context.getResources().getDimensionPixelSize(R.dimen.group_topic_image_height);
            for (int i = 0; i < holder.images.length; i++) {
                SimpleDraweeView image = holder.images[i];
                // With two pictures, slots 0 and 1 show them with their message ids as tags, and
                // slot 2 is hidden with a null tag.
                if (i < images.size()) {
                    image.setVisibility(View.VISIBLE);
                    image.setTag(images.get(i).get_id());
                    image.setImageURI(FrescoUtils.appendResizeUrl(images.get(i).getData(), imageSize));
                } else {
                    image.setVisibility(View.GONE);
                    image.setTag(null);
                }
            }
        }

        holder.lastMessage.setText(previewOf(thread.getLastMessage()));
        holder.time.setText(DateFormatter.HomeViewDateFormat(threadDB.getLastActivity()));
        holder.statusIndicator.setVisibility(threadDB.getUnreadCount() != 0 ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * "Name: text" for a text message, "Name: " and a label for the other types, "" without a
     * message.
     */
    private String previewOf(Message message) {
        if (message == null) {
            return "";
        }
        User user = message.getUser();
        // Without a stored sender the preview has no name prefix, for example just the decrypted
        // text.
        String sender = user.db != null ? user.shortName() + ": " : "";
        switch (message.getType()) {
            case Message.MESSAGE_TYPE_TEXT:
                // The text body goes through KMS decrypt with the message _id before it is shown.
                return sender + KMS.get().decrypt(message.db.get_id(), message.db.getData());
            case Message.MESSAGE_TYPE_IMAGE:
                return sender + context.getString(R.string.sent_a_picture_no_format);
            case Message.MESSAGE_TYPE_STICKER:
                return sender + context.getString(R.string.sent_a_sticker_no_format);
            default:
                return sender;
        }
    }

    /**
     * Filled once per inflated view, so recycled rows skip the findViewById lookups.
     */
    static class ThreadHolder {
        TextView title;
        TextView lastMessage;
        TextView time;
        ImageView statusIndicator;
        SimpleDraweeView avatar;
        TextView name;
        SimpleDraweeView[] images;
    }
}
