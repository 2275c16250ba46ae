package com.syvavia.Group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;

import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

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
}
