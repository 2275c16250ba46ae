/*
 * Second step of creating a workspace, built on the NewGroupActivity screen: it hides the group
 * data section, marks reachability by the team flag, and creates the group from the name and image
 * id that step 1 put in the intent. On success it returns RESULT_OK, which makes step 1 finish,
 * and opens the new group; a failure shows an error dialog unless the activity is stopped.
 */
package com.syvavia.NewGroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvavia.Group.GroupViewController;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.NewWorkspaceStep2Intent;

public class NewWorkspaceStep2Activity extends NewGroupActivity {
    @Bind(R.id.groupDataContainer) View mGroupDataView;
    @Bind(R.id.createText) TextView mCreateTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        // The group data section is hidden because the name and image already come from step 1.
        mGroupDataView.setVisibility(View.GONE);
        mCreateTextView.setText(R.string.create_group);
    }

    @Override
    protected String createGroupName() {
        // No name is given here; onCreateWorkspace reads the name from the launching intent.
        return null;
    }

    @Override
    protected NewGroupPeopleAdapter.ReachabilityPermission getReachabilityPermission() {
        // Team makes the people adapter judge reachability by the user's team permission flag.
        return NewGroupPeopleAdapter.ReachabilityPermission.Team;
    }

    @OnClick(R.id.create)
    public void onCreateWorkspace() {
        Intent intent = getIntent();
        final String name = NewWorkspaceStep2Intent.getName(intent);
        final String imageId = NewWorkspaceStep2Intent.getImageId(intent);

        GroupViewController.createGroup(getRealm(), getGroupType(), name, getSelectedUsers(), imageId, false, new GroupViewController.CallbackWithErrorAndGroupId() {
            @Override
            public void run(boolean success, String error, String groupId) {
                if (success) {
                    // The result is set before navigating, so step 1's onActivityResult sees
                    // RESULT_OK for REQ_STEP_2 and closes.
                    setResult(Activity.RESULT_OK);
                    navigateToGroup(groupId);
                } else if (!stopped) {
                    ErrorDialogFragment.newInstance(error).show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
                }
            }
        });
    }
}
