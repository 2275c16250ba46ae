/*
 * Pushes Parse-style broadcasts at NotificationReceiver and checks the single notification (id 1)
 * that results. push sends the broadcast and runs the main looper. show does the same, then polls
 * until notification 1 carries that push's alert. title and lines read the shown notification's
 * extras. Each test gets a new Application through ServedAppTest, so the receiver's collected
 * threads are cleared separately after each test.
 */
package com.syvavia.App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvavia.Group.GroupActivity;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Receivers.NotificationReceiver;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.intent.OpenThreadIntent;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Parse pushes (a broadcast with the push's JSON, as Parse hands it on) through NotificationReceiver
 * into the one collapsed notification, and what tapping and dismissing it do.
 */
public class NotificationTest extends ServedAppTest {
    // No avatar: Fresco 0.8.1 decodes fetched images in native memory, which a JVM doesn't load.
    private static final String BOB = "\"user\":{\"_id\":\"u-bob\",\"firstname\":\"Bob\"}";
    private final ConnectionTest app = new ConnectionTest();
    /**
     * JUnit builds a new instance for each test, so this is the Application booted for that test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearThreads() {
        // The threads are reached through a static call, so they are not tied to the Application
        // that each test replaces.
        NotificationReceiver.clearThreads();
    }

    @Test
    public void pushesCollapseIntoOneNotificationAndSkipTheOpenThread() throws Exception {
        app.signIn("ann@acme.example", "ann-pass");
        assertEquals("New group", title(show(group("Ann added you to Design team"))));
        assertEquals("New topic", title(show("{\"alert\":\"Bob: Launch plan\",\"type\":\"NEW_THREAD\",\"threadData\":"
                + "{\"_id\":\"t-launch\",\"gid\":\"g-design\",\"uid\":\"u-bob\",\"name\":\"Launch plan\",\"type\":\"topic\"," + BOB + "}}")));

        ActivityController<ThreadActivity> thread = Robolectric.buildActivity(ThreadActivity.class,
                new OpenThreadIntent(context).withId("t-launch")).setup();
        push(message("t-launch", "Bob: On track"));
        thread.pause().stop().destroy();

        // The title comes from the group name that the NEW_GROUP push supplied for gid g-design.
        Notification n = show(message("t-design", "Cai: Coffee at ten?"));
        assertEquals("Design team", title(n));
        assertArrayEquals(new CharSequence[] {"Cai: Coffee at ten?"}, lines(n));
        assertEquals("New thumbs up", title(show("{\"alert\":\"Bob gave you a thumbs up\",\"type\":\"COMMENDATION\"}")));
        // Group, topic, message and thumbs-up pushes all land in one notification.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void tappingTheNotificationOpensHomeThenTheWorkspaceThenTheThread() throws Exception {
        show(group("Ann added you to Design team"));
        // The content intent carries a whole back stack rather than a single screen.
        Intent[] stack = shadowOf(show(message("t-design", "Cai: Coffee at ten?")).contentIntent).getSavedIntents();

        assertEquals(3, stack.length);
        assertEquals(HomeActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(GroupActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("g-design", stack[1].getStringExtra("com.syvavia.eko.GROUP_ID"));
        assertEquals(ThreadActivity.class.getName(), stack[2].getComponent().getClassName());
        assertEquals("t-design", stack[2].getStringExtra("com.syvavia.eko.THREAD_ID"));
    }

    @Test
    public void dismissingClearsItsLinesAndStartingAScreenClearsAll() throws Exception {
        show(message("t-design", "Cai: one"));
        Notification n = show(message("t-design", "Cai: two"));
        assertArrayEquals(new CharSequence[] {"Cai: one", "Cai: two"}, lines(n));

        // Dismissing fires the delete intent. After the looper runs, the next message starts a
        // fresh list: "three" alone, not "one", "two", "three".
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new CharSequence[] {"Cai: three"}, lines(show(message("t-design", "Cai: three"))));

        // Starting any activity cancels the notification and clears its lines, so "four" starts
        // over.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, shadowOf(notifications()).size());
        assertArrayEquals(new CharSequence[] {"Cai: four"}, lines(show(message("t-design", "Cai: four"))));
    }

    private static String group(String alert) {
        // Every group push is for g-design, "Design team", the gid that message pushes use.
        return "{\"alert\":\"" + alert + "\",\"type\":\"NEW_GROUP\",\"groupData\":"
                + "{\"_id\":\"g-design\",\"type\":\"private\",\"name\":\"Design team\"}}";
    }

    private static String message(String tid, String alert) {
        // The thread's name equals its id, and the sender is u-ann.
        return "{\"alert\":\"" + alert + "\",\"type\":\"NEW_MESSAGE\",\"threadData\":"
                + "{\"_id\":\"" + tid + "\",\"gid\":\"g-design\",\"uid\":\"u-ann\",\"name\":\"" + tid + "\",\"type\":\"topic\"}}";
    }

    private void push(String data) {
        // This is the action and extras Parse delivers. setPackage keeps the broadcast inside the
        // app, and "uu-ann" is the channel.
        context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("com.parse.Channel", "uu-ann").putExtra("com.parse.Data", data));
        // Idling runs the receiver; anything posted off the main thread may still be pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pushes and waits for the notification to show that push's alert (it is posted off the main thread). */
    private Notification show(String data) throws Exception {
        push(data);
        final String alert = new JSONObject(data).getString("alert");
        final Notification[] shown = new Notification[1];
        ConnectionTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Id 1 is read afresh on each poll because every push replaces it. Matching the
                // alert keeps the poll from accepting the previous push's notification.
                shown[0] = shadowOf(notifications()).getNotification(1);
                return shown[0] != null && alert.equals(String.valueOf(shown[0].extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
        return shown[0];
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static CharSequence[] lines(Notification n) {
        // This is null when the notification has no inbox lines.
        return n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }
}
