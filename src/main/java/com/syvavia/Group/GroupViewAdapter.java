package com.syvavia.Group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvavia.Collections.ThreadCollection;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.Thread;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.User;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.FrescoUtils;

import io.realm.Realm;

import java.util.List;

/**
 * The workspace's topics: row 0 is the group's general discussion, then the collection's threads.
 * A topic shows its starter's avatar, name, last message, time and unread count, and up to two of
 * the starter's pictures. Redraws when the collection posts itemsUpdated until cleanUp.
 */
public class GroupViewAdapter extends BaseAdapter {

    public interface AvatarClickListener {
        void onAvatarClick(String userId);

        void onImageClick(String messageId);
    }

    private static final int TYPE_TOPIC = 0;
    private static final int TYPE_DISCUSSION = 1;
    private static final int TYPE_ONE_IMAGE = 2;
    private static final int TYPE_IMAGES = 3;

    protected Context context;
    protected ThreadCollection threads;
    protected Realm realm;
    private AvatarClickListener avatarClickListener;

    public GroupViewAdapter(Context context, ThreadCollection threads) {
        this.context = context;
        this.threads = threads;
        threads.itemsUpdated.register(this);
    }

    public void onEventMainThread(Boolean shouldReload) {
        if (shouldReload) {
            notifyDataSetChanged();
        }
    }

    public void cleanUp() {
        threads.itemsUpdated.unregister(this);
    }

    /**
     * getView reads the users, messages and the discussion thread through this realm, so it must be
     * set before the list draws rows.
     */
    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    public void setAvatarClickListener(AvatarClickListener listener) {
        avatarClickListener = listener;
    }

    @Override
    public int getCount() {
        return threads.threadCount() + 1;
    }

    @Override
    public ThreadDB getItem(int position) {
        if (position == 0) {
            return Group.getGeneralDiscussionThread(realm, threads.getGroupId());
        }
        return threads.threadForIndex(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_DISCUSSION;
        }
        int numberOfImages = new Thread(realm, getItem(position)).imageMessageCountWithLimit(10);
        return numberOfImages >= 2 ? TYPE_IMAGES : numberOfImages == 1 ? TYPE_ONE_IMAGE : TYPE_TOPIC;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.group_thread, parent, false);
            holder = new ViewHolder();
            holder.avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.lastMessage = (TextView) view.findViewById(R.id.lastMessage);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.unreadCount = (TextView) view.findViewById(R.id.unreadCount);
            holder.images = view.findViewById(R.id.images);
            holder.image1 = (SimpleDraweeView) view.findViewById(R.id.image1);
            holder.image2 = (SimpleDraweeView) view.findViewById(R.id.image2);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ThreadDB threadDB = getItem(position);
        int type = getItemViewType(position);
        // The discussion row stays as a title alone until its thread is stored.
        Thread thread = threadDB != null ? new Thread(realm, threadDB) : null;

        if (type == TYPE_DISCUSSION) {
            GroupDB groupDB = Group.findById(realm, threads.getGroupId());
            holder.title.setText(context.getString(R.string.general_discussion_x, groupDB != null ? groupDB.getName() : ""));
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.title.setText(threadDB.getName() != null ? threadDB.getName() : context.getString(R.string.no_subject));
            final User starter = thread.getUser();
            holder.avatar.setVisibility(View.VISIBLE);
            int avatarWidthPx = context.getResources().getDimensionPixelSize(R.dimen.avatar_width_height);
            holder.avatar.setImageURI(FrescoUtils.appendResizeUrl(starter != null ? starter.db.getAvatar() : null, avatarWidthPx));
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (avatarClickListener != null && starter != null) {
                        avatarClickListener.onAvatarClick(starter.db.get_id());
                    }
                }
            });
        }

        Message message = thread != null ? thread.getLastMessage() : null;
        if (message != null && message.getType() == Message.MESSAGE_TYPE_TEXT) {
            holder.lastMessage.setText(message.getUser().shortName() + ": " + KMS.get().decrypt(message.db.get_id(), message.db.getData()));
        } else if (message != null) {
            holder.lastMessage.setText(message.getUser().shortName());
        } else {
            holder.lastMessage.setText("");
        }
        holder.time.setText(threadDB != null ? DateFormatter.HomeViewDateFormat(threadDB.getLastActivity()) : "");
        int unread = threadDB != null ? threadDB.getUnreadCount() : 0;
        holder.unreadCount.setText(String.valueOf(unread));
        holder.unreadCount.setVisibility(unread == 0 ? View.GONE : View.VISIBLE);

        if (type == TYPE_ONE_IMAGE || type == TYPE_IMAGES) {
            List<MessageDB> images = thread.imageMessagesWithLimit(2);
            holder.images.setVisibility(View.VISIBLE);
            bindImage(holder.image1, images.size() > 0 ? images.get(0) : null);
            bindImage(holder.image2, type == TYPE_IMAGES && images.size() > 1 ? images.get(1) : null);
        } else {
            holder.images.setVisibility(View.GONE);
        }
        return view;
    }

    private void bindImage(SimpleDraweeView imageView, final MessageDB messageDB) {
        if (messageDB == null) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageURI(FrescoUtils.appendResizeUrl(messageDB.getData(), context.getResources().getDimensionPixelSize(R.dimen.avatar_width_height)));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avatarClickListener != null) {
                    avatarClickListener.onImageClick(messageDB.get_id());
                }
            }
        });
    }

    private static class ViewHolder {
        SimpleDraweeView avatar;
        TextView title;
        TextView lastMessage;
        TextView time;
        TextView unreadCount;
        View images;
        SimpleDraweeView image1;
        SimpleDraweeView image2;
    }
}
