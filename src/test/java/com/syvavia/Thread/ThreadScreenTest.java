/*
 * Exercises ThreadActivity and Home's announcements tab against a test server, booting the app
 * host and signing in for each test, then opening screens with the intent Home uses. Each
 * ActivityController a test builds is recorded in screens so that resetApp can destroy it
 * afterwards. resetApp also closes the ann Member when one was created, then calls EkoHost.forget.
 * Screen state is read from the activity's message collection and adapter, message text is
 * decrypted through KMS, and stored state is read from a fresh Realm per check. Server effects are
 * awaited with waitFor polls and the Member's events.
 */
package com.syvavia.Thread;

import static com.syvavia.App.EkoHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.syvavia.App.EkoHost;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedTest;
import com.syvavia.Collections.GroupCollection;
import com.syvavia.Collections.ThreadCollection;
import com.syvavia.EventBus.SyncEventBus;
import com.syvavia.Group.Users.GroupUsersActivity;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.Group;
import com.syvavia.Models.Thread;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Sticker.StickerKeyboardView;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.OpenThreadIntent;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The thread screen and the announcements tab, opened
 * the way Home opens them, against the stand-in server. Another member takes part through a bare
 * stream client (Member).
 */
public class ThreadScreenTest extends ServedTest {
    /**
     * Holds every controller a test builds, so resetApp can tear each one down even when the test
     * failed partway.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set only by tests that need a second member; otherwise it stays null, which resetApp checks.
     */
    private Member ann;

    @After
    public void resetApp() throws Exception {
        // Replies still on their way are handled while the screens are open.
        java.lang.Thread.sleep(100);
        // Advances the main looper 20 ms so handlers posted by those replies run before the
        // screens go away.
        idle();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Runs the work the destroy calls posted before the connection and host state are dropped.
        idle();
        if (ann != null) {
            ann.closeBlocking();
        }
        EkoHost.forget();
    }

    @Test
    public void readsAThreadAndPagesBackToItsStartAndMarksItRead() throws Exception {
        // 32 new messages on top of the thread's existing first message make the 33 that the later
        // asserts count on.
        for (int i = 1; i <= 32; i++) {
            server.say("ann@acme.example", "t-chat-abc", "Idea " + i);
        }
        // Cai's device has not seen these: the thread comes with its last message only.
        ThreadActivity screen = open("cai@acme.example", "cai-pass", "t-chat-abc");
        // The first load shows the newest sixteen messages: 32 minus 16 plus 1 gives Idea 17 at
        // index 0 and Idea 32 at index 15.
        waitForCount(screen, 16);
        assertEquals("Idea 32", text(screen.collection.messageForIndex(15)));
        assertEquals("Idea 17", text(screen.collection.messageForIndex(0)));

        // Each scroll to the top brings older pages, down to the thread's first message.
        for (int i = 0; i < 5 && screen.collection.messageCount() < 33; i++) {
            pageBack(screen);
        }
        assertEquals("Lunch today?", text(screen.collection.messageForIndex(0)));

        // At segment 0 the collection asks no more.
        assertTrue(screen.collection.noMoreOldMessages());
        // One more page-back after noMoreOldMessages is true must leave the count unchanged.
        pageBack(screen);
        assertEquals(33, screen.collection.messageCount());

        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        // Read by Ann, who wrote last, and now by Cai.
        JSONArray threads = (JSONArray) ann.rpc("thread.query", new JSONObject().put("gid", "g-chat-abc"), new JSONObject());
        int readBy = 0;
        for (int i = 0; i < threads.length(); i++) {
            if ("t-chat-abc".equals(threads.getJSONObject(i).getString("_id"))) {
                readBy = threads.getJSONObject(i).getInt("readByCount");
            }
        }
        assertEquals(2, readBy);
    }

    @Test
    public void sendsATextThatShowsSendingThenSentAndReachesAnotherMember() throws Exception {
        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-design");

        // Right after the tap, before the server answers, the row shows its progress bar.
        String id = send(screen, "Hello from Bob");
        View row = row(screen, id);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBarStatus).getVisibility());

        // row builds a new view each time, so fetching it again after the stored sync state
        // reaches 0 shows the status view in place of the progress bar.
        waitForSyncState(id, 0);
        row = row(screen, id);
        assertEquals(View.VISIBLE, row.findViewById(R.id.status).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.progressBarStatus).getVisibility());
        // The other member must receive an enqueue event carrying the text.
        ann.event("enqueue", "Hello from Bob");
    }

    @Test
    public void acknowledgesTheLastMessageOfSomeoneElse() throws Exception {
        server.say("cai@acme.example", "t-launch", "Please confirm the date");
        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        ThreadActivity screen = openTopic("bob@acme.example", "bob-pass", "g-design", "t-launch");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Please confirm the date".equals(text(last(screen)));
            }
        });
        View sendIcon = screen.findViewById(R.id.sendIcon);
        // With someone else's message last, the send button shows the ack drawable, and tapping it
        // adds a message of type ACK.
        assertEquals(R.drawable.ic_keyboard_ack, shadowOf(((ImageView) sendIcon).getDrawable()).getCreatedFromResId());

        sendIcon.performClick();
        idle();
        MessageDB ack = last(screen);
        assertEquals(Message.ACK, ack.getType());
        waitForSyncState(ack.get_id(), 0);
        // The ack reaches the other member as an enqueue event containing its id.
        ann.event("enqueue", ack.get_id());
    }

    @Test
    public void sendsAStickerFromTheKeyboardAndShowsIt() throws Exception {
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-design");

        screen.findViewById(R.id.stickerButton).performClick();
        // The keyboard opens as a popup window, found as the application's latest popup.
        StickerKeyboardView keyboard = (StickerKeyboardView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The keyboard's first page: the default pack.
        ViewPager pages = find(keyboard, ViewPager.class);
        // instantiateItem builds page 0 directly, so no layout pass is needed to reach the grid.
        GridView defaultPack = (GridView) pages.getAdapter().instantiateItem(pages, 0);
        // The cell at position 9 is built fresh; its first child is the tappable sticker, stored
        // below as default/9.
        ViewGroup cell = (ViewGroup) defaultPack.getAdapter().getView(9, null, defaultPack);
        cell.getChildAt(0).performClick();

        MessageDB sticker = last(screen);
        assertEquals(Message.STICKER, sticker.getType());
        // The sticker's data is compared as stored with getData, not through text.
        assertEquals("default/9", sticker.getData());
        waitForSyncState(sticker.get_id(), 0);
        SimpleDraweeView image = (SimpleDraweeView) row(screen, sticker.get_id()).findViewById(R.id.sticker);
        // Past the bundled asset, the image is asked of the eko.server HTTP host.
        List<?> requests = ReflectionHelpers.getField(ReflectionHelpers.getField(image.getController(), "mDataSourceSupplier"), "mDataSourceSuppliers");
        ImageRequest network = ReflectionHelpers.getField(requests.get(1), "val$imageRequest");
        assertEquals("http://127.0.0.1:" + server.httpPort() + "/static/stickers/default/9.png", network.getSourceUri().toString());
    }

    @Test
    public void editsMyTextMessage() throws Exception {
        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-design");
        String id = send(screen, "Meet at 9");
        waitForSyncState(id, 0);

        // Item 1 of the action menu opens the edit dialog, found by its tag.
        chooseAction(screen, id, 1);
        DialogFragment edit = (DialogFragment) screen.getFragmentManager().findFragmentByTag("com.syvavia.eko.MESSAGE_EDIT_DIALOG");
        assertEquals("Meet at 9", ((EditText) edit.getView().findViewById(R.id.composeBar)).getText().toString());
        ((EditText) edit.getView().findViewById(R.id.composeBar)).setText("Meet at 10");
        edit.getView().findViewById(R.id.confirmButton).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MessageDB db = message(id);
                // Waits until the edit is both synced and stamped with a lastEdited time, so the
                // decrypted text below is the edited one.
                return db.getSyncState() == 0 && db.getLastEdited() != 0;
            }
        });
        assertEquals("Meet at 10", text(message(id)));
        ann.event("enqueue", "Meet at 10");
    }

    @Test
    public void deletesMyMessage() throws Exception {
        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        server.say("ann@acme.example", "t-design", "Draft one");
        // say returns the new message's id, kept to find the other member's row later.
        String hers = server.say("ann@acme.example", "t-design", "Draft two");
        // The other member deletes their own second message, so a deleted row from someone else is
        // there to compare alignment against.
        ann.rpc("message.sync", new JSONObject().put("_id", hers).put("deleted", true));
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-design");
        String id = send(screen, "Wrong thread, sorry");
        waitForSyncState(id, 0);

        chooseAction(screen, id, 2);
        // Delete asks for confirmation in an AlertDialog, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message(id).isDeleted() && message(id).getSyncState() == 0;
            }
        });
        // Idles so the list reflects the deletion before rows are built.
        idle();
        View mine = row(screen, id).findViewById(R.id.deletedText);
        assertTrue(((TextView) mine).getText().toString().startsWith("Message deleted"));
        // Her deleted row, inside her run, aligns left and leaves mine on the right.
        View theirs = row(screen, hers).findViewById(R.id.deletedText);
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) theirs.getLayoutParams()).gravity);
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) mine.getLayoutParams()).gravity);
        ann.event("enqueue", "\"deleted\":true");
    }

    @Test
    public void copiesAMessagesText() throws Exception {
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-design");
        String id = send(screen, "Room 4B, second floor");
        waitForSyncState(id, 0);

        chooseAction(screen, id, 0);

        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy places the decrypted text as the first item of the primary clip.
        assertEquals("Room 4B, second floor", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aRefusedMessageShowsFailedStaysFailedAndRetrySendsIt() throws Exception {
        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-design");
        // Removing this user from the group before sending makes the server refuse the message.
        ann.rpc("group.removeUser", "g-design", "u-bob");

        String id = send(screen, "Anyone here?");
        // The refused message's stored state reaches 3, and its row then shows the failed icon.
        waitForSyncState(id, 3);
        idle();
        View failedIcon = row(screen, id).findViewById(R.id.failedIcon);
        assertEquals(View.VISIBLE, failedIcon.getVisibility());
        // Later passes of the send queue leave a failed message alone.
        SyncEventBus.getInstance().post(MessageDB.class);
        idle();
        assertEquals(3, message(id).getSyncState());

        // The user is added back before the retry so the resend can succeed.
        ann.rpc("group.addUser", "g-design", "u-bob");
        failedIcon.performClick();
        idle();
        // The failed icon opens a choice dialog, and item 0 resends the message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForSyncState(id, 0);
        ann.event("enqueue", "Anyone here?");
    }

    @Test
    public void typingAlertsGoBothWays() throws Exception {
        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-design");
        // Advances the looper clock four seconds after opening, then drops the events seen so far,
        // so only typing from this point on is matched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ann.events.clear();

        ((EditText) screen.findViewById(R.id.composeBar)).setText("On my w");
        // Typing in the compose bar must send a thread.typing event naming this user's id.
        ann.event("thread.typing", "u-bob");

        // In the other direction, the member's typing call must show the alert in this screen's
        // thread list.
        ann.rpc("thread.typing", "t-design");
        final TextView typeAlert = (TextView) screen.threadListView.findViewById(R.id.typeAlert);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return typeAlert.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Ann is typing…", typeAlert.getText().toString());
        // After six more seconds of looper time with no further typing, the alert must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, typeAlert.getVisibility());
    }

    @Test
    public void renamesMyTopic() throws Exception {
        ann = Member.signIn(server, "ann@acme.example", "ann-pass");
        ThreadActivity screen = openTopic("bob@acme.example", "bob-pass", "g-design", "t-launch");

        // clickMenuItem returns whether the activity handled the item, so this also checks that
        // the menu offers it.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.edit_name));
        idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("editName");
        ((EditText) dialog.getView().findViewById(R.id.name)).setText("Launch plan, take two");
        dialog.getView().findViewById(R.id.saveButton).performClick();

        // The toolbar title is checked right after save, and the member's enqueue event then
        // confirms the rename was sent.
        assertEquals("Launch plan, take two", screen.toolbar.getTitle().toString());
        ann.event("enqueue", "Launch plan, take two");
    }

    @Test
    public void theMenuShowsAChatsMembers() throws Exception {
        ThreadActivity screen = open("bob@acme.example", "bob-pass", "t-chat-abc");

        assertTrue(shadowOf(screen).clickMenuItem(R.id.show_team_member));

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(GroupUsersActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("g-chat-abc", intent.getStringExtra("com.syvavia.eko.GROUP_ID"));
        // The default of true means a missing extra fails the assert; the chat's member list must
        // not be display-only.
        assertFalse(intent.getBooleanExtra(GroupUsersActivity.INTENT_EXTRA_ONLY_DISPLAY, true));
    }

    @Test
    public void aThreadNotYetStoredStillOpens() throws Exception {
        // Only signs in and skips Home's group load, so the thread is not yet in the local store
        // when the screen opens.
        signIn("bob@acme.example", "bob-pass");
        ActivityController<ThreadActivity> controller = Robolectric.buildActivity(ThreadActivity.class,
                new OpenThreadIntent(RuntimeEnvironment.getApplication()).withId("t-design"));
        screens.add(controller);
        controller.setup();
        idle();
        // The screen must not finish itself because of the missing thread.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void theAnnouncementsTabShowsTheAnnouncementThreadReadOnly() throws Exception {
        signIn("bob@acme.example", "bob-pass");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class);
        screens.add(home);
        home.setup();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.get().findViewById(R.id.tabs)).getChildAt(0);
        // Clicks tab 3 of the tab strip; the pager fragment for it is tagged with position 3.
        tabs.getChildAt(3).performClick();
        idle();

        final Fragment tab = home.get().getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        assertTrue(tab instanceof AnnouncementFragment);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The announcement thread must hold two messages; the second is then checked by
                // its text.
                return ((AnnouncementFragment) tab).collection.messageCount() == 2;
            }
        });
        assertEquals("The office is closed on Friday.", text(((AnnouncementFragment) tab).collection.messageForIndex(1)));
        // The tab must inflate no compose view.
        assertNull(tab.getView().findViewById(R.id.composeView));
    }

    // ---- the app's steps ----

    private static void signIn(String email, String password) throws Exception {
        // The host is booted before signing in.
        EkoHost.boot();
        EkoHost.signIn(email, password);
    }

    /** Signs in, loads Home's groups (with their last threads) and opens the thread as Home does. */
    private ThreadActivity open(String email, String password, String threadId) throws Exception {
        signIn(email, password);
        // Loads the home groups into the store; show then waits for the thread and its group to be
        // stored before opening.
        GroupCollection.getAllHomeGroups();
        return show(threadId);
    }

    /** Signs in, loads the workspace's topic list and opens the topic as the workspace does. */
    private ThreadActivity openTopic(String email, String password, String groupId, String threadId) throws Exception {
        signIn(email, password);
        GroupCollection.getAllHomeGroups();
        Realm realm = RealmLogger.getRealmInstance();
        // Sets up and loads the group's topic list, then cleans it up and closes its Realm once
        // the screen is open, on failure too.
        ThreadCollection topics = new ThreadCollection(realm);
        try {
            topics.setupAndLoadInitialDataWithGroup(groupId);
            return show(threadId);
        } finally {
            topics.cleanUp();
            realm.close();
        }
    }

    private ThreadActivity show(final String threadId) throws Exception {
        // The thread and its group must both be in the local store before the screen opens; each
        // poll opens and closes its own Realm.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Realm realm = RealmLogger.getRealmInstance();
                ThreadDB thread = Thread.findById(realm, threadId);
                boolean stored = thread != null && Group.findById(realm, thread.getGid()) != null;
                realm.close();
                return stored;
            }
        });
        ActivityController<ThreadActivity> controller = Robolectric.buildActivity(ThreadActivity.class,
                new OpenThreadIntent(RuntimeEnvironment.getApplication()).withId(threadId)).setup();
        screens.add(controller);
        final ThreadActivity screen = controller.get();
        // Waits until the collection holds any message, so callers can read it at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.collection.messageCount() > 0;
            }
        });
        return screen;
    }

    /** Types the text and taps send; returns the new message's id. */
    private String send(ThreadActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.composeBar)).setText(text);
        screen.findViewById(R.id.sendIcon).performClick();
        // The new message must already be the collection's last entry right after the tap, with no
        // idle in between.
        MessageDB sent = last(screen);
        assertEquals(text, text(sent));
        return sent.get_id();
    }

    /** Long-presses my message and picks that item of its action menu. */
    private void chooseAction(ThreadActivity screen, String id, int item) {
        // Long-pressing the bubble opens a list dialog of actions; the tests use item 0 to copy, 1
        // to edit and 2 to delete.
        row(screen, id).findViewById(R.id.bubble).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Scrolls the list to its top, where older messages are asked for, and waits for more. */
    private void pageBack(final ThreadActivity screen) throws Exception {
        final int shown = screen.collection.messageCount();
        // Scrolls up one list height at a time, for at most 40 steps, until the first visible row
        // is at position 0.
        for (int i = 0; i < 40 && screen.threadListView.getFirstVisiblePosition() > 0; i++) {
            screen.threadListView.scrollListBy(-screen.threadListView.getHeight());
            idle();
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the count grows or the collection reports no older messages, so a
                // page-back at the thread's start still returns.
                return screen.collection.messageCount() > shown || screen.collection.noMoreOldMessages();
            }
        });
    }

    // ---- reading the screen ----

    private static MessageDB last(ThreadActivity screen) {
        return screen.collection.messageForIndex(screen.collection.messageCount() - 1);
    }

    /** The list's row for the message, as the adapter makes it now. */
    private static View row(ThreadActivity screen, String id) {
        // Scans the collection in order; the row is a new view from the adapter, so it reflects
        // the state at the time of the call.
        for (int i = 0; i < screen.collection.messageCount(); i++) {
            if (screen.collection.messageForIndex(i).get_id().equals(id)) {
                return screen.adapter.getView(i, null, screen.threadListView);
            }
        }
        throw new AssertionError("no row shows " + id);
    }

    /**
     * Depth-first search that returns the first view of the type, the starting view included, or
     * null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(MessageDB db) {
        // Decrypts the stored data through KMS, keyed by the message id, to get the text the
        // screen shows.
        return KMS.get().decrypt(db.get_id(), db.getData());
    }

    private static MessageDB message(String id) {
        // Opens its own Realm per lookup, so it can be called from waitFor polls on any screen
        // state.
        Realm realm = RealmLogger.getRealmInstance();
        MessageDB db = Message.findById(realm, id);
        realm.close();
        return db;
    }

    private void waitForCount(final ThreadActivity screen, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.collection.messageCount() == count;
            }
        });
    }

    private void waitForSyncState(final String id, final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message(id).getSyncState() == state;
            }
        });
    }

    private static void idle() {
        // Advances the main looper clock by 20 ms, running whatever falls due in that window as
        // well as what is pending now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
