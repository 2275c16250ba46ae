/*
 * Opens the compose view from the workspace's create button and checks that sending with an empty
 * name starts no screen. It then sends "Roadmap" and expects a ThreadActivity carrying that name.
 * Finally it waits for the stored thread in g-design with that name to reach syncState 0.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/** 4.2: a new topic needs a name of 1 to 50 characters and opens as a thread. */
@RunWith(RobolectricTestRunner.class)
public class NewTopicTest extends WorkspaceTestBase {

    @Test
    public void emptyNameIsRefusedANamedTopicOpensAndReachesTheServer() throws Exception {
        GroupActivity activity = openWorkspace("g-design");
        activity.findViewById(R.id.create).performClick();
        ComposeTopicView compose = (ComposeTopicView) activity.findViewById(R.id.composeView);
        assertEquals(View.VISIBLE, compose.getVisibility());
        // The send control is taken as the compose view's second child, so the test depends on
        // that child order.
        View send = compose.getChildAt(1);

        send.performClick();
        // A null next started activity shows the empty name was refused before any screen was
        // launched.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        compose.getEditText().setText("Roadmap");
        send.performClick();
        ThreadActivity thread = start(ThreadActivity.class);
        assertEquals("Roadmap", thread.getIntent().getStringExtra("com.syvavia.eko.THREAD_NAME"));

        final Realm realm = RealmLogger.getRealmInstance();
        // The server's reply to thread.sync marks the new topic synced.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(ThreadDB.class).equalTo("gid", "g-design").equalTo("name", "Roadmap")
                        .equalTo("syncState", 0).findFirst() != null;
            }
        });
    }
}
