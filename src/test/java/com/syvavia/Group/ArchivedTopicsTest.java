/*
 * Archives both added topics of g-design from the workspace list, then opens the archived-topics
 * screen from the workspace menu and expects Launch plan then Old notes. It then unarchives Launch
 * plan, which must leave that list and clear the stored thread's archived flag. Last, it deletes
 * Old notes after confirming, which leaves the archived list empty. Each wait depends on the step
 * before it, so the order of steps matters.
 */
package com.syvavia.Group;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Thread.ArchivedThreadActivity;
import com.syvavia.eko.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/** 4.4: archived topics from the workspace's menu; unarchive one, delete another. */
@RunWith(RobolectricTestRunner.class)
public class ArchivedTopicsTest extends WorkspaceTestBase {

    @BeforeClass
    public static void startServer() {
        serveWithTopics("g-design", "Old notes");
    }

    @Test
    public void archivedTopicsCanBeUnarchivedOrDeleted() throws Exception {
        GroupActivity group = openWorkspace("g-design");
        final GroupListView topics = list(group);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return topics(topics).contains("Old notes");
            }
        });
        longPressAndPick(topics, "Launch plan", "Archive topic");
        longPressAndPick(topics, "Old notes", "Archive topic");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A size of 1 means only the general discussion is left once both archived topics
                // have left the list.
                return topics(topics).size() == 1;
            }
        });

        shadowOf(group).clickMenuItem(R.id.action_archived_topics);
        // start waits for the intent the menu click fired and builds that screen, so this menu
        // item has to launch ArchivedThreadActivity.
        ArchivedThreadActivity archive = start(ArchivedThreadActivity.class);
        final ListView archived = (ListView) archive.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return topics(archived).equals(Arrays.asList("Launch plan", "Old notes"));
            }
        });

        longPressAndPick(archived, "Launch plan", "Unarchive topic");
        final Realm realm = RealmLogger.getRealmInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Unarchiving has to do both things: remove the row here and set the stored
                // thread's archived flag back to false.
                return topics(archived).equals(Arrays.asList("Old notes"))
                        && realm.where(ThreadDB.class).equalTo("_id", "t-launch").equalTo("archived", false).findFirst() != null;
            }
        });

        longPressAndPick(archived, "Old notes", "Delete topic");
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return topics(archived).isEmpty();
            }
        });
    }
}
