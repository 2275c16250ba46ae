/*
 * Exercises the People tab through SignedIn's helpers, as Ann. One stub server is started for the
 * whole class with 55 extra "Zed" colleagues, enough that the list has to page. Before each test,
 * Ann signs in and Home opens on the people tab, and the test waits for the first 51 rows. rows(n)
 * builds a polling condition on the adapter's count, and user(i) reads the adapter's item at i.
 * reset closes Home and forgets the app after each test.
 */
package com.syvavia.People;

import static com.syvavia.App.EkoHost.waitFor;
import static com.syvavia.People.SignedIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedTest;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.eko.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import io.realm.Realm;
import io.realm.RealmList;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The People tab's jobs, started from the People tab as Ann (whose favourite is Bob). */
public class PeopleTest extends ServedTest {
    private HomeActivity home;
    private StickyListHeadersListView list;

    @BeforeClass
    public static void startServer() throws Exception {
        // Assigns the shared server field that the served tests use.
        server = SignedIn.startServer(55);
    }

    @Before
    public void openPeopleTab() throws Exception {
        SignedIn.signIn("ann@acme.example", "ann-pass");
        home = SignedIn.openTab("people");
        list = (StickyListHeadersListView) home.findViewById(R.id.listView);
        // Every test starts only once the first page has shown exactly 51 rows.
        waitFor(rows(51));
    }

    @After
    public void reset() throws Exception {
        SignedIn.reset();
    }

    @Test
    public void colleaguesListFavouritesFirstAndPageIn() throws Exception {
        // Bob, Ann's favourite, comes first, ahead of Ann herself.
        assertEquals("Bob", user(0).getFirstname());
        assertEquals("Ann", user(1).getFirstname());

        // Scrolling near the end makes the list fetch the next page, which brings the count to 61
        // with a Zed last.
        list.setSelection(50);
        idle();
        waitFor(rows(61));
        assertEquals("Zed", user(60).getFirstname());
    }

    @Test
    public void theLastPageDropsCachedColleaguesTheServerNoLongerHas() throws Exception {
        Realm realm = RealmLogger.getRealmInstance();
        realm.beginTransaction();
        RealmList<UserDB> cached = Account.getAccount(realm).db.getNetworkContacts();
        for (int i = 0; i < 60; i++) {
            // Sixty cached contacts the server does not have are added to the account; after
            // paging, the count must still be 61, so none of them survive.
            cached.add(realm.createObjectFromJson(UserDB.class, new JSONObject().put("_id", "u-gone" + i).put("firstname", "Gone")));
        }
        realm.commitTransaction();
        realm.close();

        list.setSelection(50);
        idle();
        waitFor(rows(61));
        assertEquals("Zed", user(60).getFirstname());
    }

    @Test
    public void searchFindsColleaguesByNameAndAClearedBarBringsTheSectionsBack() throws Exception {
        // A tap beside the search bar lands on the header row, which is no colleague.
        shadowOf(home.getApplication()).clearNextStartedActivities();
        // Position 0 is the search-and-invite header row, and clicking it starts no activity.
        list.getWrappedList().performItemClick(home.findViewById(R.id.searchBarAndInviteButton), 0, 0);
        assertNull(shadowOf(home).getNextStartedActivity());

        EditText bar = (EditText) home.findViewById(R.id.searchBar);
        bar.setText("marsh");
        // "marsh" matches exactly one colleague, Bob.
        waitFor(rows(1));
        assertEquals("Bob", user(0).getFirstname());

        // The filtered list's header view is kept and handed back as the reuse view once the bar
        // is cleared.
        View filteredHeader = list.getAdapter().getHeaderView(0, null, list);
        bar.setText("");
        idle();
        // The list hands the filtered rows' header back for the favourites section.
        View header = list.getAdapter().getHeaderView(0, filteredHeader, list);
        assertEquals(home.getString(R.string.my_favorites), ((TextView) header.findViewById(R.id.headerRowText)).getText().toString());
    }

    @Test
    public void aSearchWithNoHitsSaysSoAndAnEmptyTermBringsTheListBack() throws Exception {
        EditText bar = (EditText) home.findViewById(R.id.searchBar);
        final TextView empty = (TextView) home.findViewById(R.id.emptyView);
        bar.setText("nobody");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        // The empty view quotes the search term, and the adapter holds no rows.
        assertEquals("No results for \"nobody\"", empty.getText().toString());
        assertEquals(0, list.getAdapter().getCount());

        bar.setText("");
        idle();
        // Clearing the bar restores the 51-row first page.
        assertEquals(51, list.getAdapter().getCount());
    }

    @Test
    public void favouritingAColleagueMovesThemUpAndUnfavouritingMovesThemBack() throws Exception {
        assertEquals("Cai", user(3).getFirstname());
        // Starring Cai adds a row: Cai shows in the favourites section at 1 and still at 4 among
        // the colleagues.
        tapStar(3);
        waitFor(rows(52));
        assertEquals("Cai", user(1).getFirstname());

        assertEquals("Cai", user(4).getFirstname());
        // Unstarring the colleague copy at 4 removes the favourite row, and Ann is back at 1.
        tapStar(4);
        waitFor(rows(51));
        assertEquals("Ann", user(1).getFirstname());
    }

    @Test
    public void inviteOpensTheInvitePageForMyId() {
        home.findViewById(R.id.inviteContact).performClick();

        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The expected page is the second comma-separated part of server.setting() plus the invite
        // path for Ann's id.
        assertEquals(server.setting().split(",")[1] + "/invite?id=u-ann&v=1&device=android",
                page.getStringExtra(WebViewActivity.INTENT_EXTRA_URL));
    }

    private void tapStar(int position) {
        // A fresh row is built with no reuse view, and its star container is clicked directly.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.iconImageContainer).performClick();
    }

    private Callable<Boolean> rows(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The adapter may not be set yet, so null counts as not ready.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        };
    }

    private UserDB user(int position) {
        return (UserDB) list.getAdapter().getItem(position);
    }
}
