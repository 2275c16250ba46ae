/*
 * Opens the members screen from the workspace header and expects the three seeded members in
 * order. It then adds a fourth member through the user search fragment and removes the third one.
 * emails reads UserDB rows from a list's adapter and skips other rows. confirmIcon finds a visible
 * row by email and taps its icon and then its confirm text. After each change the members are
 * compared as sets, so only membership is checked, not order.
 */
package com.syvavia.Group;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syvavia.Group.Users.GroupUsersActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 4.7: the workspace's members from its header; add one through user search, remove another. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest extends WorkspaceTestBase {

    @Test
    public void membersAreListedAddedAndRemoved() throws Exception {
        GroupActivity group = openWorkspace("g-design");
        list(group).getHeader().findViewById(R.id.teamMemberContainer).performClick();
        final GroupUsersActivity screen = start(GroupUsersActivity.class);
        final ListView members = ((ListFragment) screen.getFragmentManager().findFragmentById(R.id.teamEditMembersFragment)).getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return emails(members).equals(Arrays.asList("ann@acme.example", "bob@acme.example", "cai@acme.example"));
            }
        });

        LoginTest.click(screen, R.id.searchButton);
        // The search fragment exists only after the search button is clicked and is found by its
        // tag; the search bar's text is the only input given, and the found list is then awaited.
        final View search = screen.getFragmentManager().findFragmentByTag("com.syvavia.eko.NETWORK_USER_SEARCH_FRAGMENT").getView();
        ((EditText) search.findViewById(R.id.searchBar)).setText("Dee");
        final ListView found = (ListView) search.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return emails(found).contains("dee@acme.example");
            }
        });
        // Confirming on the search result should add that user, so the members list is next
        // expected to hold four emails.
        confirmIcon(found, "dee@acme.example");

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new HashSet<>(emails(members)).equals(new HashSet<>(Arrays.asList("ann@acme.example", "bob@acme.example", "cai@acme.example", "dee@acme.example")));
            }
        });
        // The same icon-then-text confirmation on a member row removes that member.
        confirmIcon(members, "cai@acme.example");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new HashSet<>(emails(members)).equals(new HashSet<>(Arrays.asList("ann@acme.example", "bob@acme.example", "dee@acme.example")));
            }
        });
    }

    /**
     * Runs over the whole adapter, not just visible rows; for an adapter holding one header and
     * three users it returns three emails.
     */
    private static List<String> emails(ListView list) {
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserDB) emails.add(((UserDB) item).getEmail());
        }
        return emails;
    }

    /** Taps the row's icon, then the confirming text that slides in. */
    private static void confirmIcon(ListView list, String email) {
        // Idles first so the list has laid out child views for its current rows.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i sits at adapter position firstVisible + i, so only rows on screen are
            // searched; with the first visible position at 2, child 0 maps to item 2.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof UserDB && email.equals(((UserDB) item).getEmail())) {
                View row = list.getChildAt(i);
                row.findViewById(R.id.iconImageContainer).performClick();
                row.findViewById(R.id.iconTextContainer).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A matching row that is scrolled out of view counts as not shown here, even when the
        // adapter holds it.
        throw new AssertionError(email + " not shown");
    }
}
