/*
 * Turns incoming push payloads into one system notification. onReceive parses the JSON data extra,
 * stores any thread or group it carries in Realm, picks a title and builds a back stack of
 * activity intents, then hands the builder to an asynchronous avatar fetch that posts the
 * notification once the image loads or fails. Alerts for new messages are collected per thread id
 * in a static map shared by every receiver instance, and buildInboxStyle reads that map so each
 * post shows the accumulated lines. Every post reuses one notification id, so each replaces the
 * last; clearThreads empties the map.
 */
package com.syvavia.Receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.syvavia.App.CurrentResumedThread;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.Message;
import com.syvavia.Models.Thread;
import com.syvavia.Models.ThreadDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.intent.OpenThreadIntent;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.parse.ParsePushBroadcastReceiver;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends ParsePushBroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    /**
     * Values of the payload's type field; any other value, including a missing key, goes to the
     * default branch that opens only the home screen.
     */
    private static final String TYPE_NEW_THREAD = "NEW_THREAD";
    private static final String TYPE_NEW_GROUP = "NEW_GROUP";
    private static final String TYPE_NEW_MESSAGE = "NEW_MESSAGE";
    private static final String TYPE_COMMENDATION = "COMMENDATION";

    private static final String TYPE = "type";
    private static final String ALERT = "alert";
    private static final String THREAD_DATA = "threadData";
    private static final String GROUP_DATA = "groupData";

    /**
     * One id for every posted notification, so each new post replaces the one already showing
     * instead of adding another.
     */
    private static final int NOTIF_ID = 1;
    /**
     * A single worker thread, so image callbacks from separate pushes never run at the same time.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newSingleThreadExecutor();
    // this hashmap is used to group all push notifications to a single notification
    private static HashMap<String, ArrayList<String>> threads = new HashMap<>();

    /**
     * Returns the alert list for a thread id, creating and registering an empty list on first use
     * so callers can append to it in place.
     */
    private static ArrayList<String> ThreadForThreadId(String tid) {
        ArrayList<String> thread;
        if (threads.containsKey(tid)) {
            thread = threads.get(tid);
        } else {
            thread = new ArrayList<>();
            threads.put(tid, thread);
        }
        return thread;
    }

    /**
     * Drops every collected alert, so the next inbox style starts from an empty map and
     * buildInboxStyle returns null until new messages arrive.
     */
    public static void clearThreads() {
        threads.clear();
    }

    /**
     * Shows the notification, or adds it to Inbox style.
     */

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Channel and data come from the extras Parse attaches to the push intent; a payload whose
        // data is not valid JSON posts nothing.
        String action = intent.getAction();
        String channel = intent.getExtras().getString("com.parse.Channel");
        String data = intent.getExtras().getString("com.parse.Data");

        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            // can't continue without JSON here
            e.printStackTrace();
            return;
        }

        Log.d(TAG, "got action " + action + " on channel " + channel);

        // optString returns an empty string when the key is missing, which the length check
        // catches, so such pushes post nothing.
        String alert = json.optString(ALERT);
        if (alert == null || alert.length() == 0) {
            // no notification was intended
            return;
        }

        // The home activity is the root of every back stack; the cases below append their target
        // activities after it, so pressing back from a thread or group returns home.
        final Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final List<Intent> intents = new ArrayList<Intent>() {{
            add(homeIntent);
        }};

        String title = "New message from Eko";
        String imgUrl = null;

        JSONObject threadData;
        JSONObject groupData;
        Thread th;
        Message lastMessage;
        Group g;

        PendingIntent pendingIntent;

        final String type = json.optString(TYPE);
        // COMMENDATION has no break: it sets its own title and then runs the default branch, which
        // opens only the home screen.
        switch (type) {
            case TYPE_COMMENDATION:
                title = context.getString(R.string.new_commendation);
            default:
                pendingIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                break;

            case TYPE_NEW_GROUP:
                // show content if new group
                try {
                    groupData = json.getJSONObject(GROUP_DATA);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // The group is written in its own transaction before the intents are built, so
                // intentsForGroup reads the stored record; the Realm is closed only after the
                // pending intent exists.
                Realm tempRealm = RealmLogger.getRealmInstance();
                tempRealm.beginTransaction();
                g = Group.createOrUpdate(tempRealm, groupData);
                tempRealm.commitTransaction();
                title = context.getResources().getString(R.string.new_group);
                // The back stack becomes home, then the group screen.
                intents.addAll(intentsForGroup(g, context));
                pendingIntent = PendingIntent.getActivities(context, 0, intents.toArray(new Intent[intents.size()]), PendingIntent.FLAG_CANCEL_CURRENT);
                RealmLogger.closeRealm(tempRealm);
                break;

            case TYPE_NEW_THREAD:
                threadData = null;
                try {
                    threadData = json.getJSONObject(THREAD_DATA);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tempRealm = RealmLogger.getRealmInstance();
                tempRealm.beginTransaction();
                th = Thread.createOrUpdate(tempRealm, threadData);
                tempRealm.commitTransaction();
                title = context.getResources().getString(R.string.new_topic);
                // The avatar of the thread's user becomes the large icon.
                imgUrl = th.getUser().db.getAvatar();
                // intentsForThread looks up the group in this Realm, so the Realm is closed only
                // after it returns.
                intents.addAll(intentsForThread(tempRealm, th, context));
                pendingIntent = PendingIntent.getActivities(context, 0, intents.toArray(new Intent[intents.size()]), PendingIntent.FLAG_CANCEL_CURRENT);
                RealmLogger.closeRealm(tempRealm);
                break;

            case TYPE_NEW_MESSAGE:
                try {
                    threadData = json.getJSONObject(THREAD_DATA);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                tempRealm = RealmLogger.getRealmInstance();
                tempRealm.beginTransaction();
                th = Thread.createOrUpdate(tempRealm, threadData);
                tempRealm.commitTransaction();

                String tid = th.db.get_id();

                // dont show notification If user is inside this thread
                CurrentResumedThread currentThread = CurrentResumedThread.getInstance();
                // The thread is still stored above, but when its id matches the one
                // CurrentResumedThread reports, no alert is queued or shown; this early return
                // must close the Realm too.
                if (tid.equals(currentThread.getThreadId())) {
                    RealmLogger.closeRealm(tempRealm);
                    return;
                }

                // The title prefers the owning group's name and falls back to the thread's own
                // name when no group with that id is stored.
                GroupDB groupDB = Group.findById(tempRealm, th.db.getGid());
                if (groupDB != null) {
                    title = groupDB.getName();
                } else {
                    title = th.db.getName();
                }

                // Only NEW_MESSAGE alerts enter the shared map; other types show their alert as
                // the content text, and their expanded style still lists the messages already
                // collected.
                ArrayList<String> thread = ThreadForThreadId(tid);
                thread.add(alert);

                // The avatar comes from the sender of the thread's last message; with no last
                // message imgUrl stays null.
                lastMessage = th.getLastMessage();
                if (lastMessage != null) {
                    imgUrl = lastMessage.getUser().db.getAvatar();
                }

                intents.addAll(intentsForThread(tempRealm, th, context));
                pendingIntent = PendingIntent.getActivities(context, 0, intents.toArray(new Intent[intents.size()]), PendingIntent.FLAG_CANCEL_CURRENT);
                RealmLogger.closeRealm(tempRealm);
                break;
        }

        // setOnlyAlertOnce keeps updates to the showing notification silent. DEFAULT_ALL sets
        // every default bit: sound, vibration and lights.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(CustomNetworkValues.PrimaryColor())
                        .setContentTitle(title)
                        .setContentText(alert)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(getDeleteIntent(context))
                        .setOnlyAlertOnce(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setStyle(buildInboxStyle(context.getResources()));

        // Posting waits for the image request, so nothing shows until one of the subscriber
        // callbacks runs.
        fetchImageAndCreateNotification(imgUrl, builder, context);
    }

    /**
     * Broadcast sent when the user dismisses the notification; FLAG_CANCEL_CURRENT replaces any
     * earlier pending intent with request code 0 for the same receiver and action.
     */
    private PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationCancelledReceiver.class);
        intent.setAction(NotificationCancelledReceiver.ACTION_NOTIF_CANCELLED);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns the activities to open for a thread in back-stack order. Example: a thread in an
     * ordinary group gives [group, thread]; in an announcement group [thread] with reply disabled;
     * in a fast-chat group or with no stored group just [thread].
     */
    private List<Intent> intentsForThread(Realm tempRealm, Thread th, Context context) {
        List<Intent> ret = new ArrayList<>();

        OpenThreadIntent threadIntent = new OpenThreadIntent(context).withId(th.db.get_id());
        ret.add(threadIntent);

        GroupDB g = Group.findById(tempRealm, th.db.getGid());
        if (g != null) {
            int groupType = g.getGroupType();
            if (g.getGroupType() == GroupType.Announcement) {
                threadIntent.disableReply();
            } else if (!GroupType.FAST_CHAT_GROUPS.contains(groupType)) {
                Intent groupIntent = new Intent(context, GroupActivity.class);
                groupIntent.putExtra("com.syvavia.eko.GROUP_ID", g.get_id());
                // Inserted at index 0 so the group screen sits beneath the thread in the back
                // stack.
                ret.add(0, groupIntent);
            }
        }

        return ret;
    }

    /**
     * One group screen keyed by the group's id, under the same extra name intentsForThread uses.
     */
    private List<Intent> intentsForGroup(Group g, Context context) {
        final Intent groupIntent = new Intent(context, GroupActivity.class);
        groupIntent.putExtra("com.syvavia.eko.GROUP_ID", g.db.get_id());
        return new ArrayList<Intent>() {{
            add(groupIntent);
        }};
    }

    /**
     * Chooses the expanded layout from the shared map: null when it is empty, so setStyle receives
     * no style; one thread lists its own alerts; several threads give one line per thread, each
     * with a bold name.
     */
    private NotificationCompat.InboxStyle buildInboxStyle(Resources res) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        if (threads.size() == 0) {
            inboxStyle = null;
        } else if (threads.size() == 1) {
            for (String tid : threads.keySet()) {
                ArrayList<String> thread = threads.get(tid);
                int start = 0;
                // Only the newest seven alerts are listed; with 10 collected, start is 3, entries
                // 3 to 9 are added and the summary reports 10 messages.
                if (thread.size() > 7) {
                    start = thread.size() - 7;
                    inboxStyle.setSummaryText(String.format(res.getString(R.string.new_messages), thread.size()));
                }
                for (int i = start; i < thread.size(); i++) {
                    String msg = thread.get(i);
                    inboxStyle.addLine(msg);
                }
            }
        } else {
            // Both counts go into the big title; threads a with 2 alerts and b with 3 give 5
            // messages in 2 topics.
            int topics = threads.size();
            int messages = 0;

            // Realm is opened only on this branch, to look up each thread's name, and closed after
            // the loop.
            Realm tempRealm = RealmLogger.getRealmInstance();

            for (String tid : threads.keySet()) {
                ArrayList<String> thread = threads.get(tid);
                if (thread == null || thread.size() == 0) continue;

                messages += thread.size();
                ThreadDB th = Thread.findById(tempRealm, tid);
                if (thread.size() != 0) {
                    String tname = th.getName();
                    // Each thread contributes only its latest alert.
                    String lastMsg = thread.get(thread.size() - 1);
                    inboxStyle.addLine(applyStyle(tname, lastMsg));
                }
            }

            RealmLogger.closeRealm(tempRealm);

            inboxStyle.setBigContentTitle(String.format(res.getString(R.string.new_messages_in_topics), messages, topics));
        }
        return inboxStyle;
    }

    /**
     * Joins name and message with two spaces and bolds only the name; "Lunch" and "hi" give "Lunch
     * hi" with characters 0 to 4 bold.
     */
    private CharSequence applyStyle(String tname, String lastMsg) {
        String line = tname + "  " + lastMsg;
        SpannableString string = new SpannableString(line);
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        string.setSpan(span, 0, tname.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return string;
    }

    /**
     * Requests the avatar resized to the platform's large-icon dimensions and posts from whichever
     * callback fires: with the bitmap on success, without a large icon on failure.
     */
    private void fetchImageAndCreateNotification(String imgUrl, final NotificationCompat.Builder builder, final Context context) {

        int height = context.getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_height),
                width = context.getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_width);

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequest req = ImageRequest.fromUri(FrescoUtils.appendResizeUrl(imgUrl, width, height));

        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(req, context);
        BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // A null bitmap leaves the notification without a large icon.
                builder.setLargeIcon(bitmap);
                showNotification(context, NOTIF_ID, builder.build());
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                Log.e(TAG, "", dataSource.getFailureCause());
                showNotification(context, NOTIF_ID, builder.build());
            }
        };
        // One shared single-thread executor runs the callbacks off the receiver's thread.
        dataSource.subscribe(subscriber, IMAGE_EXECUTOR);
    }

    /**
     * Posts under the given id, replacing any notification already shown with that id.
     */
    private void showNotification(Context context, int id, Notification notification) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, notification);
    }
}
