/*
 * Seeds g-design with 17 extra topics and checks the workspace list shows the general discussion
 * followed by a first page of 15 topics. Scrolling to the end must load the older page and show
 * the end footer. A second GroupActivity on the same group then shows its first page and, on
 * reaching the end, adds the three older topics at once.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvavia.eko.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 4.1: a workspace's topics, newest first, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest extends WorkspaceTestBase {

    @BeforeClass
    public static void startServer() {
        String[] names = new String[17];
        // Names run from Topic 1 to Topic 17; serveWithTopics makes each newer than the one
        // before, so Topic 17 is the newest.
        for (int i = 0; i < names.length; i++) names[i] = "Topic " + (i + 1);
        serveWithTopics("g-design", names);
    }

    @Test
    public void topicsNewestFirstThenOlderPagesAtTheEnd() throws Exception {
        final GroupListView list = list(openWorkspace("g-design"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 16 rows means General plus 15 topics: Launch plan, then Topic 17 down to Topic
                // 4.
                return topics(list).size() == 16;
            }
        });
        // The general discussion, then the first page: the 15 newest topics (the seed's commendation
        // keeps the launch plan newest).
        List<String> first = topics(list);
        assertEquals("General", first.get(0));
        assertEquals("Launch plan", first.get(1));
        assertEquals("Topic 17", first.get(2));
        assertEquals("Topic 4", first.get(15));

        // The user scrolls to the end of the list.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            // Scrolls one list height at a time, at most 20 times, until the last row is visible.
            list.scrollListBy(list.getHeight());
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 19 rows means General, Launch plan and all 17 topics, so the older page brought
                // in Topic 3 to Topic 1.
                return topics(list).size() == 19;
            }
        });
        assertEquals("Topic 1", topics(list).get(18));
        TextView footer = (TextView) list.findViewById(R.id.footerText);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("No more topics", footer.getText().toString());

        // Opened again, the older topics stored here show as soon as the end is reached.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("com.syvavia.eko.GROUP_ID", "g-design");
        ActivityController<GroupActivity> second = Robolectric.buildActivity(GroupActivity.class, again).setup();
        try {
            final GroupListView revisit = list(second.get());
            final View spinner = revisit.findViewById(R.id.progressBar);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return topics(revisit).size() == 16 && spinner.getVisibility() == View.GONE;
                }
            });
            int rows = revisit.getCount();
            for (int i = 0; i < 20 && revisit.getLastVisiblePosition() < revisit.getCount() - 1; i++) {
                revisit.scrollListBy(revisit.getHeight());
            }
            // This is asserted right after scrolling with no wait, so the three older rows have to
            // be added in the same pass.
            assertEquals(rows + 3, revisit.getCount());
        } finally {
            // Closed here because this controller was not built through start, so resetApp does
            // not close it.
            second.pause().stop().destroy();
        }
    }
}
