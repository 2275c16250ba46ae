/*
 * Leaves g-design from the workspace menu, confirms, and expects Home to start and the group's
 * GroupDB row to be gone from Realm.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.syvavia.App.RealmLogger;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.Models.GroupDB;
import com.syvavia.eko.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/** 4.9: leaving the workspace, once confirmed, lands on Home without it. */
@RunWith(RobolectricTestRunner.class)
public class LeaveGroupTest extends WorkspaceTestBase {

    @Test
    public void leavingConfirmedRemovesTheGroupAndOpensHome() throws Exception {
        GroupActivity group = openWorkspace("g-design");
        shadowOf(group).clickMenuItem(R.id.leaveGroup);
        // Runs queued main-thread work so the confirm dialog is showing before confirm clicks its
        // positive button.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        confirm();
        LoginTest.waitForStart(HomeActivity.class);
        Realm realm = RealmLogger.getRealmInstance();
        assertNull(realm.where(GroupDB.class).equalTo("_id", "g-design").findFirst());
    }
}
