/*
 * Checks Home's first two tabs against the server started for the class, with a different seeded
 * user signing in per test. openTab signs in, builds HomeActivity, pages to a tab and waits for
 * its list to fill, keeping the activity in home. The helpers below then find, tap, long-press or
 * await rows by group id. The tests cover listing and badges, the screen each group type opens,
 * archiving or leaving, the date format, the create sheet, the network tab and GroupCollection's
 * query states.
 */
package com.syvavia.Home;

import static com.syvavia.Login.LoginTest.waitFor;
import static com.syvavia.Login.LoginTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.App.AppManager;
import com.syvavia.App.ServedAppTest;
import com.syvavia.Collections.GroupCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Commendation.LeaderboardActivity;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.Models.GroupDB;
import com.syvavia.NewGroup.NewDirectMessageActivity;
import com.syvavia.NewGroup.NewGroupChatActivity;
import com.syvavia.NewGroup.NewWorkspaceStep1Activity;
import com.syvavia.PublicGroups.NetworkFragment;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DateFormatter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Home's first two tabs, against the stand-in server.
 */
public class HomeTest extends ServedAppTest {
    /**
     * Set by openTab; a test must call openTab before reading it.
     */
    private HomeActivity home;

    @Test
    public void homeListsMyGroupsAndChatsWithUnreadBadges() throws Exception {
        final ListFragment tab = openTab("ann@acme.example", "ann-pass", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(tab, "g-design") >= 0 && row(tab, "g-news") >= 0 && row(tab, "g-dm-ann-bob") >= 0 && row(tab, "g-chat-abc") >= 0;
            }
        });
        // g-support-bob must stay unlisted even after the other four rows have arrived.
        assertEquals(-1, row(tab, "g-support-bob"));
        // A fresh row view is built straight from the adapter, so the title can be read without
        // the row being on screen.
        View direct = tab.getListView().getAdapter().getView(row(tab, "g-dm-ann-bob"), null, tab.getListView());
        assertEquals("Bob Marsh", ((TextView) direct.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, badge(tab, "g-design"));
        // A message from another member in t-design is expected to make g-design's unread badge
        // visible.
        LoginTest.server.say("bob@acme.example", "t-design", "Unread for Ann");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(tab, "g-design") == View.VISIBLE;
            }
        });
    }

    @Test
    public void aTapOpensTheScreenOfTheGroupsType() throws Exception {
        ListFragment tab = openTab("bob@acme.example", "bob-pass", 0);
        // g-news opens its thread with the compose bar hidden by an extra, the direct message
        // opens its thread without that extra, and the workspace opens GroupActivity.
        Intent announcement = tap(tab, "g-news", ThreadActivity.class);
        assertEquals("t-news", announcement.getStringExtra("com.syvavia.eko.THREAD_ID"));
        assertTrue(announcement.getBooleanExtra("com.syvavia.eko.NO_THREAD_COMPOSE_BAR", false));
        Intent direct = tap(tab, "g-dm-ann-bob", ThreadActivity.class);
        assertEquals("t-dm-ann-bob", direct.getStringExtra("com.syvavia.eko.THREAD_ID"));
        assertTrue(!direct.hasExtra("com.syvavia.eko.NO_THREAD_COMPOSE_BAR"));
        assertEquals("t-chat-abc", tap(tab, "g-chat-abc", ThreadActivity.class).getStringExtra("com.syvavia.eko.THREAD_ID"));
        assertEquals("g-design", tap(tab, "g-design", GroupActivity.class).getStringExtra("com.syvavia.eko.GROUP_ID"));
    }

    @Test
    public void aLongPressArchivesOrLeavesAfterConfirming() throws Exception {
        final ListFragment tab = openTab("cai@acme.example", "cai-pass", 0);
        // Item id 1 removes g-chat-abc at once; item id 0 on g-design needs the confirm dialog
        // first.
        longPress(tab, "g-chat-abc", 1);
        gone(tab, "g-chat-abc");
        longPress(tab, "g-design", 0);
        // The confirm dialog is found by fragment tag on the activity openTab kept in home.
        DialogFragment confirm = (DialogFragment) home.getFragmentManager().findFragmentByTag("com.syvavia.eko.ConfirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        gone(tab, "g-design");
    }

    @Test
    public void aLongPressOnTheSearchHeaderOpensNoMenu() throws Exception {
        ListView list = openTab("ann@acme.example", "ann-pass", 0).getListView();
        // Child 0 is the search header; false means no context menu was created for it.
        assertFalse(list.showContextMenuForChild(list.getChildAt(0)));
    }

    @Test
    public void aRowFromYesterdayOverEightHoursAgoOrAYearAgoShowsItsDate() {
        Calendar yesterdayNoon = Calendar.getInstance();
        // Setting the hour to 0 keeps the current minutes, so subtracting 12 hours lands near noon
        // yesterday; for example 14:35 becomes 00:35 today and then 12:35 yesterday.
        yesterdayNoon.set(Calendar.HOUR_OF_DAY, 0);
        yesterdayNoon.add(Calendar.HOUR_OF_DAY, -12);
        long time = yesterdayNoon.getTimeInMillis();
        // Only checks that HomeViewDateFormat differs from formatDay for the same time; neither
        // output is pinned.
        assertNotEquals(DateFormatter.formatDay(time), DateFormatter.HomeViewDateFormat(time));
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        time = yearAgo.getTimeInMillis();
        assertNotEquals(DateFormatter.formatDay(time), DateFormatter.HomeViewDateFormat(time));
    }

    @Test
    public void theFabSheetOffersDirectMessageGroupChatAndWorkspace() throws Exception {
        View tab = openTab("ann@acme.example", "ann-pass", 0).getView();
        View sheet = tab.findViewById(R.id.sheet_create_chat);
        // click idles the main looper afterwards, so the sheet's visibility is read after the
        // click's queued work has run.
        click(tab.findViewById(R.id.create_chat_fab));
        assertEquals(View.VISIBLE, sheet.getVisibility());
        // The three buttons are clicked in turn on the same sheet, and each is checked by the
        // screen it starts.
        click(tab.findViewById(R.id.create_direct_message));
        waitForStart(NewDirectMessageActivity.class);
        click(tab.findViewById(R.id.create_group_chat));
        waitForStart(NewGroupChatActivity.class);
        click(tab.findViewById(R.id.create_workspace));
        waitForStart(NewWorkspaceStep1Activity.class);
    }

    @Test
    public void theNetworkTabListsPublicGroupsAndItsHeaderOpensTheLeaderboard() throws Exception {
        ListFragment tab = openTab("dee@acme.example", "dee-pass", 1);
        assertTrue(tab instanceof NetworkFragment);
        assertEquals("g-town", tap(tab, "g-town", GroupActivity.class).getStringExtra("com.syvavia.eko.GROUP_ID"));
        click(tab.getView().findViewById(R.id.leaderboard));
        waitForStart(LeaderboardActivity.class);
    }

    @Test
    public void theCollectionQueriesDropsAGroupArchivedElsewhereAndFailsOnAnRpcError() throws Exception {
        final ListFragment tab = openTab("eve@acme.example", "eve-pass", 0);
        assertTrue(row(tab, "g-news") >= 0);
        final List<QueryState> states = new CopyOnWriteArrayList<>();
        GroupCollection groups = new GroupCollection();
        groups.setQueryStateDelegate(new GroupCollection.GroupCollectionQueryStateDelegate() {
            public void setQueryState(QueryState state) {
                states.add(state);
            }
        });
        // Archives g-news directly through the stream with no callback, so the group leaves Home
        // without any action in Home's own menu.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.archive", new Object[]{"g-news", "u-eve"}, null);
        // A separate GroupCollection loads against Home's Realm, and its delegate records each
        // query state it reports.
        groups.setupAndLoadInitialData(home.getRealm());
        gone(tab, "g-news");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(QueryState.NotQuerying);
            }
        });
        // Exactly these two states in this order show the load reported neither a failure nor a
        // repeat.
        assertEquals(Arrays.asList(QueryState.Querying, QueryState.NotQuerying), states);

        states.clear();
        // After the stream logs out, the next groups query is expected to fail with an RPC error.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("authenticate.logout", null, null);
        groups.getGroups();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return states.size() == 2;
            }
        });
        assertEquals(Arrays.asList(QueryState.Querying, QueryState.Failed), states);
        groups.cleanUp();
    }

    /** Signs in, opens Home on that tab and waits for the server's groups in its list. */
    private ListFragment openTab(String email, String password, int tab) throws Exception {
        LoginTest.signIn(email, password);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        // Idles so the pager has created and attached the tab's fragment before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Fragments held by a pager adapter are tagged "android:switcher:<pager id>:<position>",
        // so the tab's fragment is found by building that tag.
        final Fragment fragment = home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListFragment) fragment).getListAdapter().getCount() > 0;
            }
        });
        return (ListFragment) fragment;
    }

    /** The list position (header included) of that group, or -1. */
    public static int row(ListFragment tab, String gid) {
        // The ListView's own adapter is walked so the index matches ListView positions; rows that
        // are not GroupDB are skipped.
        ListView list = tab.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof GroupDB && gid.equals(((GroupDB) item).get_id())) return i;
        }
        return -1;
    }

    private static int badge(ListFragment tab, String gid) {
        // getView builds a new row for that position, so the badge reflects the adapter's current
        // data even for an off-screen row.
        View view = tab.getListView().getAdapter().getView(row(tab, gid), null, tab.getListView());
        return view.findViewById(R.id.statusIndicator).getVisibility();
    }

    public static Intent tap(ListFragment tab, String gid, Class<?> screen) throws Exception {
        ListView list = tab.getListView();
        int pos = row(tab, gid);
        // No view is passed, and the position also serves as the id argument.
        list.performItemClick(null, pos, pos);
        return waitForStart(screen);
    }

    private static void longPress(ListFragment tab, String gid, int itemId) {
        // Builds menu info with no target view and the group's row position, and hands it straight
        // to the fragment's item handler, so no real context menu is shown.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row(tab, gid), 0);
        tab.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Idles so the handler's queued work, such as showing a dialog or updating the list, has
        // run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void gone(final ListFragment tab, final String gid) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(tab, gid) == -1;
            }
        });
    }

    private static void click(View view) {
        // Idles after each click so started screens and visibility changes are in place for the
        // next step.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
