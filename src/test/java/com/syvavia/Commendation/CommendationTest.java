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
import android.widget.TextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.syvavia.App.ConnectionTestApp;
import com.syvavia.App.RealmLogger;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Models.CommendationDB;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.Models.UserDB;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;

import io.realm.Realm;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Jobs 7.1-7.6: commendations, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConnectionTestApp.class)
public class CommendationTest {
    private Realm realm;
    private UserCommendationsActivity screen;

    @BeforeClass
    public static void startServer() {
        LoginTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        LoginTest.stopServer();
    }

    @After
    public void resetApp() throws Exception {
        if (realm != null) realm.close();
        new LoginTest().resetApp();
    }

    @Test
    public void aGroupMemberIsCommendedFromAThreadAndItAppearsThere() throws Exception {
        LoginTest.signIn("ann@acme.example", "ann-pass");
        Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        realm = RealmLogger.getRealmInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(ThreadDB.class).equalTo("_id", "t-design").findFirst() != null;
            }
        });
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class).putExtra("com.syvavia.eko.THREAD_ID", "t-design");
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, open).setup().get();
        LoginTest.click(thread, R.id.commendButton);
        ChooseGroupUserActivity choose = Robolectric.buildActivity(ChooseGroupUserActivity.class, waitForStart(ChooseGroupUserActivity.class)).setup().get();
        final ListView users = (ListView) choose.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return position(users, "u-bob") >= 0;
            }
        });
        int bob = position(users, "u-bob");
        users.performItemClick(null, bob, bob);
        Intent commend = waitForStart(CommendationActivity.class);
        assertEquals("t-design", commend.getStringExtra("com.syvavia.eko.THREAD_ID"));
        send(commend, "Great design review");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(MessageDB.class).equalTo("tid", "t-design").equalTo("type", "commendation").findAll().size() == 1;
            }
        });
    }

    @Test
    public void aColleagueIsCommendedFromTheirProfile() throws Exception {
        LoginTest.signIn("ann@acme.example", "ann-pass");
        realm = RealmLogger.getRealmInstance();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("com.syvavia.eko.USER_ID", "u-bob");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, open).setup().get();
        LoginTest.click(profile, R.id.commendButton);
        Intent commend = waitForStart(CommendationActivity.class);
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
        LoginTest.signIn("cai@acme.example", "cai-pass");
        realm = RealmLogger.getRealmInstance();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("com.syvavia.eko.USER_ID", "u-bob");
        LoginTest.click(Robolectric.buildActivity(UserProfileActivity.class, open).setup().get(), R.id.commendButton);
        send(waitForStart(CommendationActivity.class), "Well done");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(CommendationDB.class).equalTo("toUserId", "u-bob").findFirst() != null;
            }
        });
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), LeaderboardActivity.class)).setup().get();
        final ListView leaders = (ListView) board.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return leaders.getAdapter().getCount() > 1;
            }
        });
        JSONObject first = (JSONObject) leaders.getAdapter().getItem(1);
        assertEquals("u-bob", first.getJSONObject("user").getString("_id"));
        assertEquals(1, first.getInt("rank"));
        board.onOptionsItemSelected(new RoboMenuItem(R.id.rewards));
        String url = waitForStart(WebViewActivity.class).getStringExtra("com.syvavia.eko.URL");
        assertEquals(CustomNetworkValues.HTTPServerHost() + "/commendation/redeem?id=u-cai&v=1", url);
    }

    @Test
    public void aUsersCommendationsAndScoreAreListed() throws Exception {
        final ListView list = commendationsOfAnn();
        View header = list.getAdapter().getView(0, null, list);
        int sent = Integer.parseInt(((TextView) header.findViewById(R.id.sentScore)).getText().toString());
        assertTrue(sent >= 1);
        // The network's points: 10 for each of the 2 received, 2 for each sent.
        assertEquals(String.valueOf(2 * 10 + sent * 2), ((TextView) header.findViewById(R.id.totalScore)).getText().toString());
    }

    @Test
    public void aCommendationsDetailsOpenFromTheList() throws Exception {
        ListView list = commendationsOfAnn();
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment detail = (DialogFragment) screen.getFragmentManager().findFragmentByTag("com.syvavia.eko" + CommendationDetailDialogFragment.class.getSimpleName());
        assertEquals("Great review session", ((TextView) detail.getView().findViewById(R.id.message)).getText().toString());
    }

    /** Dee opens Ann's profile and its commendations; waits for both of Ann's in the list. */
    private ListView commendationsOfAnn() throws Exception {
        LoginTest.signIn("dee@acme.example", "dee-pass");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("com.syvavia.eko.USER_ID", "u-ann");
        LoginTest.click(Robolectric.buildActivity(UserProfileActivity.class, open).setup().get(), R.id.commendContainer);
        screen = Robolectric.buildActivity(UserCommendationsActivity.class, waitForStart(UserCommendationsActivity.class)).setup().get();
        final ListView[] list = new ListView[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView found = (ListView) screen.findViewById(R.id.listView);
                list[0] = found;
                return found != null && found.getAdapter() != null && found.getAdapter().getCount() - found.getHeaderViewsCount() - found.getFooterViewsCount() == 2;
            }
        });
        return list[0];
    }

    /** Opens the compose screen, picks the first sticker, types the message and sends. */
    private static CommendationActivity send(Intent intent, String message) {
        CommendationActivity screen = Robolectric.buildActivity(CommendationActivity.class, intent).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        ((EditText) screen.findViewById(R.id.editText)).setText(message);
        LoginTest.click(screen, R.id.send);
        return screen;
    }

    private static int position(ListView list, String uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserDB && uid.equals(((UserDB) item).get_id())) return i;
        }
        return -1;
    }
}
