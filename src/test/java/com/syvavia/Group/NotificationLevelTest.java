/*
 * Holds two tests of the workspace's notification menu item. One opens the dialog, expects the
 * first item checked, picks the third and waits until the server reports "none". The other clears
 * the cached level so the menu item has to fetch it, stops the screen before the reply arrives,
 * and expects no dialog fragment once the level has been fetched.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;

import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** 4.5: the workspace's notification level, from its menu. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLevelTest extends WorkspaceTestBase {

    @Test
    public void theDialogShowsTheLevelAndAChoiceIsSaved() throws Exception {
        final GroupActivity group = openWorkspace("g-design");
        shadowOf(group).clickMenuItem(R.id.action_team_notif);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group.getFragmentManager().findFragmentByTag(GroupNotificationDialogFragment.FRAG_TAG) != null;
            }
        });
        AlertDialog dialog = (AlertDialog) ((DialogFragment) group.getFragmentManager().findFragmentByTag(GroupNotificationDialogFragment.FRAG_TAG)).getDialog();
        // The checked position reflects the level loaded when the workspace opened; position 0 is
        // the first choice.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

        // Item 2 is the choice expected to reach the server as "none".
        shadowOf(dialog).clickOnItem(2);
        // The server's level, asked again until the choice has reached it.
        final String[] level = {""};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (level[0] != null && !"none".equals(level[0])) {
                    level[0] = null;
                    GroupViewController.getNotificationSettings("g-design", new JSONStream.StandardRpcCallback() {
                        @Override
                        public void result(Object result) {
                            level[0] = String.valueOf(result);
                        }

                        @Override
                        public void error(String message) {
                            level[0] = message;
                        }
                    });
                }
                return "none".equals(level[0]);
            }
        });
    }

    @Test
    public void aLevelFetchedAfterTheScreenStoppedOpensNoDialog() throws Exception {
        final GroupActivity group = openWorkspace("g-design");
        // No cached level (as when onStart's fetch failed): the menu item asks the server.
        ReflectionHelpers.setField(group, "notifLevel", -1);
        shadowOf(group).clickMenuItem(R.id.action_team_notif);
        stop(group);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A value other than -1 shows the fetched level reached the activity after it was
                // stopped.
                return (Integer) ReflectionHelpers.getField(group, "notifLevel") != -1;
            }
        });
        assertNull(group.getFragmentManager().findFragmentByTag(GroupNotificationDialogFragment.FRAG_TAG));
    }
}
