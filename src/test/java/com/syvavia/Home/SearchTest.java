/*
 * Drives the Home tab's message search against a seeded server. Class setup puts twenty text
 * messages into one thread of the seed before serving it. Each test signs Ann in, opens the search
 * fragment through the groups list's header and types terms into its search bar. Hits are read
 * from the result list's adapter as SearchResult values, and the test waits with waitFor wherever
 * server answers come in after the locally stored hits. Tests that open a thread screen keep its
 * controller in a field so the teardown can destroy it before SignedIn.reset.
 */
package com.syvavia.Home;

import static com.syvavia.App.EkoHost.waitFor;
import static com.syvavia.People.SignedIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvavia.App.AppManager;
import com.syvavia.App.EkoHost;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedTest;
import com.syvavia.Collections.MessageSearchResults.SearchResult;
import com.syvavia.Group.GroupActivity;
import com.syvavia.Models.MessageDB;
import com.syvavia.People.SignedIn;
import com.syvavia.Stream.JSONStream;
import com.syvavia.Thread.SearchThreadResultActivity;
import com.syvavia.eko.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

/** Ann searches from the Home tab's search bar and opens hits. */
public class SearchTest extends ServedTest {
    /**
     * The Home activity from openSearch; its shadow yields the intents that clicking a hit starts.
     */
    private HomeActivity home;
    private MessageSearchFragment search;
    /**
     * The search fragment's result list; hit, hitWithText and hitCount all read its adapter.
     */
    private ListView hits;
    /**
     * Set only by tests that open a hit's thread; stays null otherwise, so reset skips its
     * teardown.
     */
    private ActivityController<SearchThreadResultActivity> thread;

    /** The seed, with twenty notes between the launch plan's draft and its picture. */
    @BeforeClass
    public static void startServer() throws Exception {
        JsonObject data = EkoHost.seed();
        // The thread at index 1 of the second group's threads; its message array is rebuilt below.
        JsonObject launch = data.getAsJsonArray("groups").get(1).getAsJsonObject().getAsJsonArray("threads")
                .get(1).getAsJsonObject();
        // The new array holds the first seeded message, then the twenty notes, then the remaining
        // seeded messages, so the notes sit between the first message and the rest.
        JsonArray seeded = launch.getAsJsonArray("messages"), messages = new JsonArray();
        // remove(0) takes the first message out of the seeded array, so the later addAll does not
        // add it a second time.
        messages.add(seeded.remove(0));
        // Notes "Note 0" to "Note 19", all from u-bob; the scroll test searches one of them and
        // looks for the last.
        for (int i = 0; i < 20; i++) {
            JsonObject note = new JsonObject();
            note.addProperty("uid", "u-bob");
            note.addProperty("type", "text");
            note.addProperty("data", "Note " + i);
            messages.add(note);
        }
        messages.addAll(seeded);
        // Replaces the array inside the seed object, so the data served below carries the longer
        // thread.
        launch.add("messages", messages);
        // Served once for the whole class; the tests only sign in and out against it.
        server = EkoHost.serve(data);
    }

    @Before
    public void openSearch() throws Exception {
        SignedIn.signIn("ann@acme.example", "ann-pass");
        home = SignedIn.openTab("home");
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this is
        // the pager's first page.
        Fragment tab = home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        final ListView groups = (ListView) tab.getView().findViewById(android.R.id.list);
        // Waits for more than two rows, so the list is filled before its header row is clicked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return groups.getAdapter().getCount() > 2;
            }
        });
        // The list's header is the search bar.
        groups.getChildAt(0).performClick();
        // Runs the main looper's pending work so the search fragment has been added before the
        // lookup by tag.
        idle();
        search = (MessageSearchFragment) home.getFragmentManager().findFragmentByTag(MessageSearchFragment.FRAGMENT_TAG);
        hits = search.getListView();
    }

    @After
    public void reset() throws Exception {
        // Pause, stop and destroy in that order end the thread activity's lifecycle before
        // sign-out clears the app.
        if (thread != null) {
            thread.pause().stop().destroy();
        }
        SignedIn.reset();
    }

    @Test
    public void localHitsComeFirstThenTheServers() throws Exception {
        type("launch");
        // Only the topic is stored here yet.
        assertEquals(1, hits.getAdapter().getCount());
        assertEquals("Launch plan", hit(0).thread.getName());

        // Waits for exactly three rows, the count once the server's message hits have joined the
        // local topic hit.
        waitFor(hitCount(3));
        SearchResult dateHit = hitWithText("The launch date needs a second look");
        assertEquals("Design team", dateHit.group.getName());
        // With the message before it (Ann's ack), as the server sent it.
        assertEquals("ack", dateHit.messageBefore.getType());
        // Message hits go by time, the older first.
        assertTrue(hit(1) == dateHit);
    }

    @Test
    public void anAnswerForAnEarlierTermIsKeptForThatTerm() throws Exception {
        // Two terms in a row, so the server's answer for "launch" arrives after the term has
        // already changed.
        type("launch");
        type("design team");
        final Realm realm = RealmLogger.getRealmInstance();
        // Waits until the server's launch hit is stored in Realm, which shows the stale answer was
        // still kept.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(MessageDB.class).equalTo("data", "The launch date needs a second look").findFirst() != null;
            }
        });
        // Closes this thread's Realm instance, opened only for the polling above.
        realm.close();
        // Launch's results, now with the server's hits, come from the cache.
        type("launch");
        // No wait here: the three rows must come from what is stored locally.
        assertEquals(3, hits.getAdapter().getCount());
    }

    @Test
    public void openingAGroupHitOpensTheWorkspace() throws Exception {
        type("design team");
        assertEquals("Design team", hit(0).group.getName());
        // Clicks position 0 with a null view; the listener gets position and id 0.
        hits.performItemClick(null, 0, 0);

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        // The group's id travels in this extra of the started intent.
        assertEquals("g-design", open.getStringExtra("com.syvavia.eko.GROUP_ID"));
    }

    @Test
    public void openingAMessageHitShowsItInItsThread() throws Exception {
        // The hit is the last of the long topic's 24 messages.
        type("launch");
        waitFor(hitCount(3));
        SearchResult dateHit = hitWithText("The launch date needs a second look");
        // Clicks the row whose item is the date hit, since its position among the three rows is
        // not fixed.
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            if (hit(i) == dateHit) {
                hits.performItemClick(null, i, i);
            }
        }

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("t-launch", open.getStringExtra("com.syvavia.eko.THREAD_ID"));
        // Builds the thread screen from the intent the click started and keeps its controller for
        // teardown.
        thread = Robolectric.buildActivity(SearchThreadResultActivity.class, open).setup();
        final ListView messages = (ListView) thread.get().findViewById(R.id.listView);
        // Stored here: the hit and Ann's ack before it. The page of older messages comes at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter().getCount() > 15;
            }
        });
        idle();
        // Stays -1 if the hit is not among the visible rows, which fails the assertion below.
        int shown = -1;
        for (int i = messages.getFirstVisiblePosition(); i <= messages.getLastVisiblePosition(); i++) {
            Object row = messages.getItemAtPosition(i);
            // Compared by _id because the rows come from Realm and are not the objects held by the
            // search result.
            if (row instanceof MessageDB && ((MessageDB) row).get_id().equals(dateHit.message.get_id())) {
                shown = i;
            }
        }
        // Strictly greater, so the hit is not just the first visible row at the top edge.
        assertTrue("the hit is on screen", shown > messages.getFirstVisiblePosition());
    }

    @Test
    public void scrollingToTheBottomOfAHitsThreadLoadsItsNewerMessages() throws Exception {
        type("Note 5");
        // Only one hit, so the click below opens that note's thread.
        waitFor(hitCount(1));
        hits.performItemClick(null, 0, 0);
        thread = Robolectric.buildActivity(SearchThreadResultActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        final ListView messages = (ListView) thread.get().findViewById(R.id.listView);
        // Fewer newer notes than the window still has room for: they are fetched at the bottom.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls one list height further down, then looks through all rows for
                // the last note, so repeated polls keep the list at its bottom until the newer
                // messages are fetched.
                messages.scrollListBy(messages.getHeight());
                for (int i = 0; i < messages.getCount(); i++) {
                    Object row = messages.getItemAtPosition(i);
                    if (row instanceof MessageDB && "Note 19".equals(((MessageDB) row).getData())) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void aSearchWithNoHitsSaysSoAndAnEmptyTermClearsTheList() throws Exception {
        // The empty view shows the "no results" text only while a finished search has no hits.
        final TextView empty = (TextView) search.getView().findViewById(R.id.emptyView);
        type("nothing like this");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The progress bar is gone once the search has finished.
                return search.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No results for \"nothing like this\"", empty.getText().toString());

        type("launch");
        waitFor(hitCount(3));
        // An empty term clears the list and hides the empty view at once, without waiting for the
        // server.
        type("");
        assertEquals(0, hits.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());

        // Cleared before the server answers: its answer is dropped.
        type("nothing like this either");
        type("");
        // A one-element array so the anonymous callback can set the flag the test thread polls.
        final boolean[] answered = new boolean[1];
        // A later request on the same stream; the test takes its answer as the point by which the
        // cleared search's answer has come in.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.get", new Object[]{"u-ann"}, new JSONStream.StandardRpcCallback() {
            public void error(String error) {}

            public void result(Object result) {
                answered[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answered[0];
            }
        });
        // The dropped answer left the list empty and the empty view hidden.
        assertEquals(0, hits.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aRowRecycledFromAGroupHitShowsOnlyTheTopicHit() throws Exception {
        type("design team");
        // A fresh row, built for the group hit with no view to reuse.
        View row = hits.getAdapter().getView(0, null, hits);
        // A topic hit with none of its messages stored here.
        type("launch");
        // A topic hit with a group and thread but no message.
        SearchResult topic = new SearchResult();
        topic.group = hit(0).group;
        topic.thread = hit(0).thread;
        ((UniversalSearchViewAdapter) hits.getAdapter()).insert(topic, 0);
        // Passes the group hit's row back as the view to reuse, so the adapter must clear text it
        // set for the group hit.
        row = hits.getAdapter().getView(0, row, hits);
        assertEquals("", ((TextView) row.findViewById(R.id.primaryResult)).getText().toString());
    }

    /**
     * Exact count, used with waitFor, so the wait goes on while the count is lower or higher.
     */
    private Callable<Boolean> hitCount(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return hits.getAdapter().getCount() == count;
            }
        };
    }

    private SearchResult hit(int position) {
        return (SearchResult) hits.getAdapter().getItem(position);
    }

    /**
     * Returns the first hit whose message data equals the text, or null if none matches.
     */
    private SearchResult hitWithText(String text) {
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            if (hit(i).message != null && text.equals(hit(i).message.getData())) {
                return hit(i);
            }
        }
        return null;
    }

    /**
     * Only sets the text; the search bar's own listeners start the search, and the caller waits if
     * it needs the result.
     */
    private void type(String text) {
        ((EditText) search.getView().findViewById(R.id.searchBar)).setText(text);
    }
}
