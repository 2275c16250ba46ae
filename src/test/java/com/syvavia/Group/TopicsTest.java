package com.syvavia.Group;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.syvavia.eko.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 4.1: a workspace's topics, newest first, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest extends WorkspaceTestBase {

    @BeforeClass
    public static void startServer() {
        String[] names = new String[17];
        for (int i = 0; i < names.length; i++) names[i] = "Topic " + (i + 1);
        serveWithTopics("g-design", names);
    }

    @Test
    public void topicsNewestFirstThenOlderPagesAtTheEnd() throws Exception {
        final GroupListView list = list(openWorkspace("g-design"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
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
            list.scrollListBy(list.getHeight());
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return topics(list).size() == 19;
            }
        });
        assertEquals("Topic 1", topics(list).get(18));
        TextView footer = (TextView) list.findViewById(R.id.footerText);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("No more topics", footer.getText().toString());
    }
}
