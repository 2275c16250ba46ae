/*
 * Covers commendations: sending one from a thread or from a profile, the leaderboard and its
 * rewards page, a user's commendation list with its score and details, and the dialog for newly
 * received commendations. Every screen is built through start(), which records its controller so
 * that resetApp can tear it down before the shared reset. A test that reads Realm keeps its
 * instance in `realm`, and a second signed-in Member in `colleague` sends commendations through
 * rpc. Screens that the app launches are built from the intent that waitForStart returns, so they
 * receive the app's own extras.
 */
package com.syvavia.Commendation;

import static com.syvavia.Login.LoginTest.waitFor;
import static com.syvavia.Login.LoginTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedAppTest;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.CommendationDB;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.Models.UserDB;
import com.syvavia.Thread.Member;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Commendations, against the stand-in server.
 */
public class CommendationTest extends ServedAppTest {
    /**
     * Opened by a test that reads the local data; closed in resetApp.
     */
    private Realm realm;
    /**
     * The commendations screen that commendationsOfAnn built; the details test looks up its dialog
     * fragment.
     */
    private UserCommendationsActivity screen;
    /**
     * Every screen built through start(), in order; resetApp tears them down and the recreate test
     * takes the last one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * A second signed-in member, used to send commendations; it is closed in resetApp.
     */
    private Member colleague;

    /** The screens go first: a screen left running would draw with the Realm the reset closes. */
    @After
    public void resetApp() throws Exception {
        // Queued main-thread work runs first, while the screens it may touch still exist.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (colleague != null) colleague.closeBlocking();
        if (realm != null) realm.close();
        // The inherited reset runs last, after every screen and both connections are gone.
        super.resetApp();
    }

    @Test
    public void aGroupMemberIsCommendedFromAThreadAndItAppearsThere() throws Exception {
        LoginTest.signIn("ann@acme.example", "ann-pass");
        start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        realm = RealmLogger.getRealmInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The thread must have reached Realm before the thread screen is opened by its id.
                return realm.where(ThreadDB.class).equalTo("_id", "t-design").findFirst() != null;
            }
        });
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class).putExtra("com.syvavia.eko.THREAD_ID", "t-design");
        ThreadActivity thread = start(ThreadActivity.class, open);
        LoginTest.click(thread, R.id.commendButton);
        // The commend button launches the member chooser, which is built from the app's intent.
        ChooseGroupUserActivity choose = start(ChooseGroupUserActivity.class, waitForStart(ChooseGroupUserActivity.class));
        final ListView users = (ListView) choose.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return position(users, "u-bob") >= 0;
            }
        });
        // Every word must match: Bob's address has a "c" but he is no engineer.
        EditText search = (EditText) choose.findViewById(R.id.searchBar);
        // The assertions right after setText neither wait nor idle, so the list is already
        // filtered when setText returns.
        search.setText("c Engineer");
        assertEquals(-1, position(users, "u-bob"));
        assertTrue(position(users, "u-cai") >= 0);
        search.setText("");
        // Bob's position is looked up again after the filter is cleared, because filtering moved
        // the rows.
        int bob = position(users, "u-bob");
        // Clicks the row at Bob's position, using that position for the id as well.
        users.performItemClick(null, bob, bob);
        Intent commend = waitForStart(CommendationActivity.class);
        // The thread id is carried through to the compose screen, so that the commendation is
        // posted into that thread.
        assertEquals("t-design", commend.getStringExtra("com.syvavia.eko.THREAD_ID"));
        send(commend, "Great design review");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one commendation-type message is expected in t-design.
                return realm.where(MessageDB.class).equalTo("tid", "t-design").equalTo("type", "commendation").findAll().size() == 1;
            }
        });
    }

    @Test
    public void aColleagueIsCommendedFromTheirProfile() throws Exception {
        LoginTest.signIn("ann@acme.example", "ann-pass");
        realm = RealmLogger.getRealmInstance();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("com.syvavia.eko.USER_ID", "u-bob");
        UserProfileActivity profile = start(UserProfileActivity.class, open);
        LoginTest.click(profile, R.id.commendButton);
        Intent commend = waitForStart(CommendationActivity.class);
        // Opened from a profile, the compose screen gets no thread id.
        assertEquals(null, commend.getStringExtra("com.syvavia.eko.THREAD_ID"));
        send(commend, "Thanks for the help");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(CommendationDB.class).equalTo("toUserId", "u-bob").equalTo("message", "Thanks for the help").findFirst() != null;
            }
        });
    }

    @Test
    public void theLeaderboardRanksByWhatWasGivenAndItsRewardsItemOpensTheRedeemPage() throws Exception {
        // Dee's too, so Bob passes Ann (tied with him in the seed) whichever tests ran before.
        colleague = Member.signIn(server, "dee@acme.example", "dee-pass");
        // Dee commends Bob here, and Cai commends him below, giving Bob two more than the seed.
        colleague.rpc("commendation.create", new JSONObject().put("toUserId", "u-bob").put("type", "great"));
        LoginTest.signIn("cai@acme.example", "cai-pass");
        realm = RealmLogger.getRealmInstance();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("com.syvavia.eko.USER_ID", "u-bob");
        LoginTest.click(start(UserProfileActivity.class, open), R.id.commendButton);
        send(waitForStart(CommendationActivity.class), "Well done");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(CommendationDB.class).equalTo("toUserId", "u-bob").findFirst() != null;
            }
        });
        LeaderboardActivity board = start(LeaderboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), LeaderboardActivity.class));
        final ListView leaders = (ListView) board.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return leaders.getAdapter().getCount() > 1;
            }
        });
        // Index 0 is not a leader entry, so the first leader is at index 1; this is why the wait
        // above needs more than one item.
        JSONObject first = (JSONObject) leaders.getAdapter().getItem(1);
        assertEquals("u-bob", first.getJSONObject("user").getString("_id"));
        assertEquals(1, first.getInt("rank"));
        board.onOptionsItemSelected(new RoboMenuItem(R.id.rewards));
        String url = waitForStart(WebViewActivity.class).getStringExtra("com.syvavia.eko.URL");
        // The redeem link is built from the HTTP host and the id of the signed-in user, Cai.
        assertEquals(CustomNetworkValues.HTTPServerHost() + "/commendation/redeem?id=u-cai&v=1", url);
    }

    @Test
    public void aUsersCommendationsAndScoreAreListed() throws Exception {
        final ListView list = commendationsOfAnn();
        // Adapter position 0 is the header that holds the scores.
        View header = list.getAdapter().getView(0, null, list);
        int sent = Integer.parseInt(((TextView) header.findViewById(R.id.sentScore)).getText().toString());
        assertTrue(sent >= 1);
        // The network's points: 10 for each of the 2 received, 2 for each sent.
        assertEquals(String.valueOf(2 * 10 + sent * 2), ((TextView) header.findViewById(R.id.totalScore)).getText().toString());
    }

    @Test
    public void aRecreatedCommendationsScreenShowsItsListOnce() throws Exception {
        commendationsOfAnn();
        // The last recorded controller is the commendations screen that commendationsOfAnn
        // started.
        final UserCommendationsActivity again = (UserCommendationsActivity) screens.get(screens.size() - 1).recreate().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The progress bar and one list.
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.framelayout)).getChildCount());
    }

    @Test
    public void aCommendationsDetailsOpenFromTheList() throws Exception {
        ListView list = commendationsOfAnn();
        // The first index after the headers plus one is the second of Ann's two commendations, the
        // one whose message is expected below.
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's tag is the package string joined straight to the fragment's simple class
        // name, with no separator.
        DialogFragment detail = (DialogFragment) screen.getFragmentManager().findFragmentByTag("com.syvavia.eko" + CommendationDetailDialogFragment.class.getSimpleName());
        assertEquals("Great review session", ((TextView) detail.getView().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aNewlyReceivedCommendationShowsOnceWhenTheSettingsTabIsSelected() throws Exception {
        LoginTest.signIn("bob@acme.example", "bob-pass");
        HomeActivity home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        colleague = Member.signIn(server, "ann@acme.example", "ann-pass");
        // Ann, as the second member, commends Bob while Bob's Home is open, giving him exactly one
        // unread.
        colleague.rpc("commendation.create", new JSONObject().put("toUserId", "u-bob").put("type", "great").put("message", "Nice slides"));
        realm = RealmLogger.getRealmInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Commendation.unreads(realm).size() == 1;
            }
        });
        // The first child of the tabs view holds the tab views themselves, one per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
        select(tabs, 5);
        String tag = "com.syvavia.eko" + RecentCommendationsDialogFragment.class.getSimpleName();
        DialogFragment recent = (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
        // The dialog's title is the you_received_new_thumbs_up string formatted with a count of 1.
        assertEquals(home.getString(R.string.you_received_new_thumbs_up, 1), ((TextView) recent.getView().findViewById(R.id.title)).getText().toString());

        recent.getView().findViewById(R.id.dismiss).performClick();
        select(tabs, 0);
        select(tabs, 5);
        // Once dismissed, the dialog does not come back when the tab is selected again.
        assertEquals(null, home.getFragmentManager().findFragmentByTag(tag));
    }

    /** Dee opens Ann's profile and its commendations; waits for both of Ann's in the list. */
    private ListView commendationsOfAnn() throws Exception {
        // Dee views Ann's profile; the list is expected to hold exactly Ann's two commendations.
        LoginTest.signIn("dee@acme.example", "dee-pass");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("com.syvavia.eko.USER_ID", "u-ann");
        LoginTest.click(start(UserProfileActivity.class, open), R.id.commendContainer);
        screen = start(UserCommendationsActivity.class, waitForStart(UserCommendationsActivity.class));
        // A one-element array lets the wait hand the found list back out.
        final ListView[] list = new ListView[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView found = (ListView) screen.findViewById(R.id.listView);
                list[0] = found;
                // Counts only the commendation rows, leaving out headers and footers, and waits
                // until there are exactly 2.
                return found != null && found.getAdapter() != null && found.getAdapter().getCount() - found.getHeaderViewsCount() - found.getFooterViewsCount() == 2;
            }
        });
        return list[0];
    }

    /** Opens the compose screen, picks the first sticker, types the message and sends. */
    private CommendationActivity send(Intent intent, String message) {
        CommendationActivity screen = start(CommendationActivity.class, intent);
        GridView grid = (GridView) screen.findViewById(R.id.gridView);
        // Idling lays out the grid, so its height and the stickers' heights can be compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows of stickers fill the grid.
        assertEquals(grid.getHeight() / 2, grid.getChildAt(0).getLayoutParams().height);
        // Picks the sticker at position 0.
        grid.performItemClick(null, 0, 0);
        ((EditText) screen.findViewById(R.id.editText)).setText(message);
        LoginTest.click(screen, R.id.send);
        return screen;
    }

    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the screen through creation to resumed and visible; the controller is
        // recorded so that resetApp can destroy the screen.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static void select(ViewGroup tabs, int tab) {
        // The click is followed by an idle, so that what the tab opens, such as the commendations
        // dialog, is in place before the caller checks.
        tabs.getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the adapter position of the UserDB item whose id is uid, passing over items of any
     * other type, or -1 if none matches.
     */
    private static int position(ListView list, String uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserDB && uid.equals(((UserDB) item).get_id())) return i;
        }
        return -1;
    }
}
