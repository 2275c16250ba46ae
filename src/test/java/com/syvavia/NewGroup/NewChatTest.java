/*
 * Drives Home's new-chat sheet through Robolectric against the stub server and checks the chats
 * and groups that result. fromSheet signs Ann in and opens Home once per test, taps the floating
 * button and a sheet item, then builds whichever screen was started. pick waits until the people
 * adapter holds a given user id and clicks that row. landedThread reads the next started
 * ThreadActivity's thread id, and groupOf and group read the stored GroupDB through a Realm they
 * open and close. Every controller built by open goes into the static opened list, which the
 * leave-early tests use to pause or destroy screens.
 */
package com.syvavia.NewGroup;

import static com.syvavia.Login.LoginTest.waitFor;
import static com.syvavia.Login.LoginTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavia.App.AppManager;
import com.syvavia.App.EkoHost;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.EkoTestApp;
import com.syvavia.App.ServedTest;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * New chats and groups from Home's new-chat sheet, against the stand-in server.
 */
@Config(application = EkoTestApp.class)
public class NewChatTest extends ServedTest {
    private final EkoTestApp app = (EkoTestApp) RuntimeEnvironment.getApplication();
    /**
     * Static because open is a static helper; stopApp clears it so one test's controllers are
     * never touched by the next.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * A new instance per test starts with null, so fromSheet signs in and opens Home once in each
     * test.
     */
    private HomeActivity home;

    @After
    public void stopApp() throws Exception {
        opened.clear();
        EkoTestApp.stop();
    }

    @Test
    public void aChatWhoseCreationFailsAsTheUserLeavesIsNotOfferedAsCreated() throws Exception {
        NewGroupChatActivity chat = fromSheet(R.id.create_group_chat, NewGroupChatActivity.class);
        pick(chat, "u-bob");
        pick(chat, "u-cai");
        // The user leaves before the server answers, and the app in the background disconnects.
        synchronized (server) {
            chat.findViewById(R.id.create).performClick();
            // Every screen built so far, Home included, is paused, saves its state and stops, as
            // when the user leaves the app.
            for (ActivityController<?> screen : opened) screen.pause().saveInstanceState(new Bundle()).stop();
            AppManager.getInstance().onAppEnterBackground();
        }
        EkoHost.waitForAnswers();
        // "group.create.compat" is the tag of the existing-chat offer dialog that offer waits for;
        // after the answers arrive it must not have been added to a screen that is no longer
        // showing.
        assertNull(chat.getFragmentManager().findFragmentByTag("group.create.compat"));
    }

    @Test
    public void aDirectMessageLandsInItsThreadAndAgainOffersTheExistingChat() throws Exception {
        // The first direct message to Cai creates a new DirectChat group and opens its thread.
        pick(fromSheet(R.id.create_direct_message, NewDirectMessageActivity.class), "u-cai");
        String tid = landedThread();
        assertEquals(GroupType.DirectChat, groupOf(tid).getGroupType());

        NewDirectMessageActivity again = fromSheet(R.id.create_direct_message, NewDirectMessageActivity.class);
        pick(again, "u-cai");
        // Picking Cai a second time brings up the offer instead of creating another chat.
        DialogFragment offer = offer(again);
        assertEquals("You already have a direct message with Cai Ng", ((TextView) offer.getDialog().findViewById(R.id.dialog_title_textview)).getText().toString());
        // Accepting reopens the same thread id and finishes the picking screen.
        click(offer.getDialog().findViewById(R.id.dialog_positive_button));
        assertEquals(tid, landedThread());
        assertTrue(again.isFinishing());

        NewDirectMessageActivity cancel = fromSheet(R.id.create_direct_message, NewDirectMessageActivity.class);
        pick(cancel, "u-cai");
        // Declining the offer ends with the existing chat's group archived and the selection
        // emptied.
        click(offer(cancel).getDialog().findViewById(R.id.dialog_negative_button));
        final String gid = groupOf(tid).get_id();
        // Re-read through group() on each poll, so each check sees the latest stored row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group(gid).isArchived();
            }
        });
        assertTrue(cancel.getSelectedUsers().isEmpty());
    }

    @Test
    public void aGroupChatWithTwoColleaguesLandsInItsThreadAndWithOneIsADirectChat() throws Exception {
        NewGroupChatActivity chat = fromSheet(R.id.create_group_chat, NewGroupChatActivity.class);
        click(chat.findViewById(R.id.create));
        // Create with nobody picked sets the empty_error message on the search bar and starts
        // nothing.
        assertEquals(chat.getString(R.string.empty_error), ((EditText) chat.findViewById(R.id.searchBar)).getError());
        pick(chat, "u-bob");
        pick(chat, "u-cai");
        click(chat.findViewById(R.id.create));
        GroupDB group = groupOf(landedThread());
        assertEquals(GroupType.GroupChat, group.getGroupType());
        // Three members: Ann plus the two picked colleagues.
        assertEquals(3, group.getUserCount());

        NewGroupChatActivity direct = fromSheet(R.id.create_group_chat, NewGroupChatActivity.class);
        pick(direct, "u-dee");
        click(direct.findViewById(R.id.create));
        // With a single colleague picked, the group-chat screen yields a DirectChat.
        assertEquals(GroupType.DirectChat, groupOf(landedThread()).getGroupType());
    }

    @Test
    public void aNamedWorkspaceWithPickedMembersOpensInGroupActivity() throws Exception {
        NewWorkspaceStep1Activity step1 = fromSheet(R.id.create_workspace, NewWorkspaceStep1Activity.class);
        EditText name = (EditText) step1.findViewById(R.id.workspace_name_edittext);
        // Drains every queued start so the null check below sees only what step 1 itself might
        // start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what Home opened on its first start
        }
        click(step1.findViewById(R.id.continue_layout));
        assertEquals(step1.getString(R.string.empty_error), name.getError());
        // An empty workspace name blocks continuing, so no screen is started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        name.setText("Roadmap");
        click(step1.findViewById(R.id.continue_layout));
        // Step 1 starts step 2 for a result; the same intent is used to build step 2 and later to
        // return its result.
        Intent next = shadowOf(step1).getNextStartedActivityForResult().intent;
        NewWorkspaceStep2Activity step2 = open(NewWorkspaceStep2Activity.class, next);
        pick(step2, "u-cai");
        pick(step2, "u-dee");
        click(step2.findViewById(R.id.create));
        final String gid = waitForStart(GroupActivity.class).getStringExtra("com.syvavia.eko.GROUP_ID");
        GroupDB group = group(gid);
        assertEquals("Roadmap", group.getName());
        assertEquals(GroupType.Private, group.getGroupType());
        // Ann, Cai and Dee.
        assertEquals(3, group.getUserCount());
        assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
        assertTrue(step2.isFinishing());

        // Handing step 2's RESULT_OK back to step 1 makes step 1 finish as well.
        shadowOf(step1).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(step1.isFinishing());
    }

    @Test
    public void theExistingChatIsNotOfferedOnceTheUserWentBack() throws Exception {
        NewGroupChatActivity chat = fromSheet(R.id.create_group_chat, NewGroupChatActivity.class);
        pick(chat, "u-bob");
        synchronized (server) {
            chat.findViewById(R.id.create).performClick();
            // The last opened controller is the group-chat screen itself, since fromSheet builds
            // it last; it is destroyed while the create request is still unanswered.
            opened.get(opened.size() - 1).pause().stop().destroy();
        }
        EkoHost.waitForAnswers();
        assertNull(chat.getFragmentManager().findFragmentByTag("group.create.compat"));
    }

    /** Ann signed in on the login screen, Home's new-chat sheet opens the screen behind the item. */
    private <T extends Activity> T fromSheet(int item, Class<T> screen) throws Exception {
        if (home == null) {
            LoginTest.signIn("ann@acme.example", "ann-pass");
            home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        }
        click(home.findViewById(R.id.create_chat_fab));
        click(home.findViewById(item));
        // waitForStart returns the intent Home started for the item, and open builds that screen
        // from it.
        return open(screen, waitForStart(screen));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through creation to resumed and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Taps the colleague's row once the people list has loaded it. */
    private static void pick(NewGroupActivity screen, final String uid) throws Exception {
        final StickyListHeadersListView list = (StickyListHeadersListView) screen.findViewById(R.id.listView);
        // A one-element array lets the anonymous Callable write the found index; -1 means the id
        // has not been seen yet.
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Stops scanning at the first match; rows that have not loaded yet keep the poll
                // going.
                for (int i = 0; i < list.getAdapter().getCount() && row[0] < 0; i++) {
                    if (uid.equals(((NewGroupPeopleAdapter) list.getAdapter()).getItem(i).get_id())) row[0] = i;
                }
                return row[0] >= 0;
            }
        });
        // Clicks through the wrapped ListView, passing the row index as both position and id, with
        // no view.
        list.getWrappedList().performItemClick(null, row[0], row[0]);
    }

    private static DialogFragment offer(Activity screen) throws Exception {
        final android.app.FragmentManager fragments = screen.getFragmentManager();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragments.findFragmentByTag("group.create.compat") != null;
            }
        });
        // Cast is needed because findFragmentByTag returns a plain Fragment; the offer is a
        // platform DialogFragment.
        return (DialogFragment) fragments.findFragmentByTag("group.create.compat");
    }

    /** Idles after the tap: ButterKnife's debounce lets the next tap through only once the looper ran. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String landedThread() throws Exception {
        return waitForStart(ThreadActivity.class).getStringExtra("com.syvavia.eko.THREAD_ID");
    }

    private static GroupDB groupOf(String tid) {
        Realm realm = RealmLogger.getRealmInstance();
        ThreadDB thread = realm.where(ThreadDB.class).equalTo("_id", tid).findFirst();
        // Each landed thread must be a "discussion" before its gid is used to find the group.
        assertEquals("discussion", thread.getType());
        GroupDB group = Group.findById(realm, thread.getGid());
        realm.close();
        return group;
    }

    private static GroupDB group(String gid) {
        Realm realm = RealmLogger.getRealmInstance();
        GroupDB group = Group.findById(realm, gid);
        realm.close();
        return group;
    }
}
