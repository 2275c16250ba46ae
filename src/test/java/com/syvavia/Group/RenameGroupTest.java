/*
 * Opens workspace settings from the menu and checks the name field shows the current name. Saving
 * an empty name must put an error on the field. Saving "Design studio" must then finish the
 * settings screen and store the new name in the GroupDB row.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.syvavia.App.RealmLogger;
import com.syvavia.Login.LoginTest;
import com.syvavia.Models.GroupDB;
import com.syvavia.eko.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/** 4.6: renaming the workspace from its settings; an empty name is refused. */
@RunWith(RobolectricTestRunner.class)
public class RenameGroupTest extends WorkspaceTestBase {

    @Test
    public void aNewNameIsSavedAndTheSettingsClose() throws Exception {
        GroupActivity group = openWorkspace("g-design");
        shadowOf(group).clickMenuItem(R.id.action_team_settings);
        final GroupSettingsActivity settings = start(GroupSettingsActivity.class);
        EditText name = (EditText) settings.findViewById(R.id.teamName);
        assertEquals("Design team", name.getText().toString());

        name.setText("");
        LoginTest.click(settings, R.id.saveButton);
        // The field's error is the only sign of refusal checked here; nothing about saving or
        // closing is asserted at this point.
        assertNotNull(name.getError());

        name.setText("Design studio");
        LoginTest.click(settings, R.id.saveButton);
        final Realm realm = RealmLogger.getRealmInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // findFirst is dereferenced directly, which relies on openWorkspace having already
                // waited for the g-design row to exist.
                return settings.isFinishing()
                        && "Design studio".equals(realm.where(GroupDB.class).equalTo("_id", "g-design").findFirst().getName());
            }
        });
    }
}
