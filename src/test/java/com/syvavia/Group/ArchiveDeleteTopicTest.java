/*
 * Checks that a long press on a topic row in the workspace list can archive the topic or, after
 * the confirm dialog, delete it. Archiving must set the stored thread's archived flag and drop its
 * row. Deleting must drop the row while the general discussion stays listed. The steps run in
 * order on one list, and each one waits on the state the step before it left.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertTrue;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.ThreadDB;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/** 4.3: a long press archives a topic, or deletes it once confirmed. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveDeleteTopicTest extends WorkspaceTestBase {

    @BeforeClass
    public static void startServer() {
        serveWithTopics("g-design", "Old notes");
    }

    @Test
    public void archivedAndDeletedTopicsLeaveTheList() throws Exception {
        final GroupListView list = list(openWorkspace("g-design"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return topics(list).contains("Old notes") && topics(list).contains("Launch plan");
            }
        });

        longPressAndPick(list, "Launch plan", "Archive topic");
        final Realm realm = RealmLogger.getRealmInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both checks are needed: the stored thread t-launch must have archived true and
                // the adapter must no longer list its row.
                ThreadDB launch = realm.where(ThreadDB.class).equalTo("_id", "t-launch").equalTo("archived", true).findFirst();
                return launch != null && !topics(list).contains("Launch plan");
            }
        });

        longPressAndPick(list, "Old notes", "Delete topic");
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !topics(list).contains("Old notes");
            }
        });
        assertTrue(topics(list).contains("General"));
    }
}
