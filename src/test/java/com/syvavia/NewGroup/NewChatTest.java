package com.syvavia.NewGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavia.App.AccountManager;
import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.TestEko;
import com.syvavia.EventBus.AuthState;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.intent.NewDirectMessageIntent;
import com.syvavia.eko.intent.NewGroupChatIntent;
import com.syvavia.eko.intent.NewWorkspaceStep1Intent;

import io.realm.Realm;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StubServer;

/**
 * Jobs 4.11, 4.12, 14.1-14.2: the screens Home's new-chat sheet opens, through the intents it
 * sends, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestEko.class)
public class NewChatTest {
    private static StubServer server;
    private final TestEko app = (TestEko) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0, 0, new File("stubs/server/data.json"));
        System.setProperty("eko.server", server.setting());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("eko.server");
        server.stop();
    }

    @After
    public void stopApp() throws Exception {
        TestEko.stop();
    }

    @Test
    public void aDirectMessageLandsInItsThreadAndAgainOffersTheExistingChat() throws Exception {
        signIn();
        pick(open(NewDirectMessageActivity.class, new NewDirectMessageIntent(app)), "u-cai");
        String tid = landedThread();
        assertEquals(GroupType.DirectChat, groupOf(tid).getGroupType());

        NewDirectMessageActivity again = open(NewDirectMessageActivity.class, new NewDirectMessageIntent(app));
        pick(again, "u-cai");
        DialogFragment offer = offer(again);
        assertEquals("You already have a direct message with Cai Ng", ((TextView) offer.getDialog().findViewById(R.id.dialog_title_textview)).getText().toString());
        click(offer.getDialog().findViewById(R.id.dialog_positive_button));
        assertEquals(tid, landedThread());
        assertTrue(again.isFinishing());

        NewDirectMessageActivity cancel = open(NewDirectMessageActivity.class, new NewDirectMessageIntent(app));
        pick(cancel, "u-cai");
        click(offer(cancel).getDialog().findViewById(R.id.dialog_negative_button));
        final String gid = groupOf(tid).get_id();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group(gid).isArchived();
            }
        });
        assertTrue(cancel.getSelectedUsers().isEmpty());
    }

    @Test
    public void aGroupChatWithTwoColleaguesLandsInItsThreadAndWithOneIsADirectChat() throws Exception {
        signIn();
        NewGroupChatActivity chat = open(NewGroupChatActivity.class, new NewGroupChatIntent(app));
        click(chat.findViewById(R.id.create));
        assertEquals(chat.getString(R.string.empty_error), ((EditText) chat.findViewById(R.id.searchBar)).getError());
        pick(chat, "u-bob");
        pick(chat, "u-cai");
        click(chat.findViewById(R.id.create));
        GroupDB group = groupOf(landedThread());
        assertEquals(GroupType.GroupChat, group.getGroupType());
        assertEquals(3, group.getUserCount());

        NewGroupChatActivity direct = open(NewGroupChatActivity.class, new NewGroupChatIntent(app));
        pick(direct, "u-dee");
        click(direct.findViewById(R.id.create));
        assertEquals(GroupType.DirectChat, groupOf(landedThread()).getGroupType());
    }

    @Test
    public void aNamedWorkspaceWithPickedMembersOpensInGroupActivity() throws Exception {
        signIn();
        NewWorkspaceStep1Activity step1 = open(NewWorkspaceStep1Activity.class, new NewWorkspaceStep1Intent(app));
        EditText name = (EditText) step1.findViewById(R.id.workspace_name_edittext);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Home, which the sign-in opened
        }
        click(step1.findViewById(R.id.continue_layout));
        assertEquals(step1.getString(R.string.empty_error), name.getError());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        name.setText("Roadmap");
        click(step1.findViewById(R.id.continue_layout));
        Intent next = shadowOf(step1).getNextStartedActivityForResult().intent;
        NewWorkspaceStep2Activity step2 = open(NewWorkspaceStep2Activity.class, next);
        pick(step2, "u-cai");
        pick(step2, "u-dee");
        click(step2.findViewById(R.id.create));
        final String gid = waitForStart(GroupActivity.class).getStringExtra("com.syvavia.eko.GROUP_ID");
        GroupDB group = group(gid);
        assertEquals("Roadmap", group.getName());
        assertEquals(GroupType.Private, group.getGroupType());
        assertEquals(3, group.getUserCount());
        assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
        assertTrue(step2.isFinishing());

        shadowOf(step1).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(step1.isFinishing());
    }

    /** Signs Ann in on the app's stream, as the login screen does. */
    private void signIn() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppManager.getInstance().stream.connectToServer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateNone;
            }
        });
        AccountManager.getInstance().loginWithUsernameAndPassword("ann@acme.example", "ann-pass", "", new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                assertTrue(error, success);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateAuthenticated;
            }
        });
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the colleague's row once the people list has loaded it. */
    private static void pick(NewGroupActivity screen, final String uid) throws Exception {
        final StickyListHeadersListView list = (StickyListHeadersListView) screen.findViewById(R.id.listView);
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount() && row[0] < 0; i++) {
                    if (uid.equals(((NewGroupPeopleAdapter) list.getAdapter()).getItem(i).get_id())) row[0] = i;
                }
                return row[0] >= 0;
            }
        });
        list.getWrappedList().performItemClick(null, row[0], row[0]);
    }

    private static DialogFragment offer(Activity screen) throws Exception {
        final android.app.FragmentManager fragments = screen.getFragmentManager();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragments.findFragmentByTag("group.create.compat") != null;
            }
        });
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

    /** The next started screen of that class; others started meanwhile are passed over. */
    private static Intent waitForStart(final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
