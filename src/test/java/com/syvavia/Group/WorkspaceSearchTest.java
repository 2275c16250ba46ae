/*
 * Opens workspace search from the menu. The first test checks the search bar hint names the
 * workspace, types a term, waits for hits and taps the first one. It expects
 * SearchThreadResultActivity for thread t-launch at that hit's message id. The second test types
 * the term and recreates the screen as a rotation does. The new screen's results must fill, which
 * needs the term kept and searched again.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.syvavia.Collections.MessageSearchResults;
import com.syvavia.Login.LoginTest;
import com.syvavia.Thread.SearchThreadResultActivity;
import com.syvavia.eko.Activities.SearchWorkSpaceActivity;
import com.syvavia.eko.Fragments.MessageSearchWorkSpaceFragment;
import com.syvavia.eko.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 4.10: searching inside the workspace and opening a message hit in its thread. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceSearchTest extends WorkspaceTestBase {

    @Test
    public void aMessageHitOpensItsThreadAtTheMessage() throws Exception {
        GroupActivity group = openWorkspace("g-design");
        shadowOf(group).clickMenuItem(R.id.action_search);
        SearchWorkSpaceActivity screen = start(SearchWorkSpaceActivity.class);
        // The list fragment is found only by MessageSearchWorkSpaceFragment.FRAGMENT_TAG, so it
        // has to be added under that tag.
        ListFragment search = (ListFragment) screen.getFragmentManager().findFragmentByTag(MessageSearchWorkSpaceFragment.FRAGMENT_TAG);
        EditText bar = (EditText) search.getView().findViewById(R.id.searchBar);
        assertEquals("Search Design team", bar.getHint().toString());

        bar.setText("launch date");
        final ListView results = search.getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() > 0;
            }
        });
        MessageSearchResults.SearchResult hit = (MessageSearchResults.SearchResult) results.getAdapter().getItem(0);
        // The first hit must carry a message, because its id is compared with the extra on the
        // started intent below.
        assertNotNull(hit.message);

        // Idles so the results list has child views; child 0 is passed for position 0.
        shadowOf(Looper.getMainLooper()).idle();
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent open = LoginTest.waitForStart(SearchThreadResultActivity.class);
        assertEquals("t-launch", open.getStringExtra("com.syvavia.eko.THREAD_ID"));
        assertEquals(hit.message.get_id(), open.getStringExtra("com.syvavia.eko.MESSAGE_ID"));
    }

    @Test
    public void aRotationKeepsTheTermAndSearchesItAgain() throws Exception {
        shadowOf(openWorkspace("g-design")).clickMenuItem(R.id.action_search);
        SearchWorkSpaceActivity screen = start(SearchWorkSpaceActivity.class);
        ((EditText) screen.findViewById(R.id.searchBar)).setText("launch date");
        screen = (SearchWorkSpaceActivity) recreateLast();
        // The fragment and list are looked up again on the recreated screen, because the old
        // references belong to the destroyed instance.
        final ListView results = ((ListFragment) screen.getFragmentManager().findFragmentByTag(MessageSearchWorkSpaceFragment.FRAGMENT_TAG)).getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() > 0;
            }
        });
    }
}
