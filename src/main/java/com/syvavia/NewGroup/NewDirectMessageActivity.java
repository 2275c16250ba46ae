/*
 * A direct-chat form of the group creation screen. The first user picked starts creating a
 * DirectChat with only that user, and the manual create button is hidden.
 */
package com.syvavia.NewGroup;

import android.os.Bundle;
import android.view.View;

import butterknife.Bind;

import com.syvavia.Group.GroupViewController;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;

import java.util.Collections;

public class NewDirectMessageActivity extends NewGroupChatActivity {
    @Bind(R.id.create)
    View mCreateView;

    /**
     * Blocks further picks while a chat is being created; it is cleared only when creation is
     * cancelled.
     */
    private boolean mIsAlreadySelectedUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden because picking a user already starts creation.
        mCreateView.setVisibility(View.GONE);

    }


    @Override
    protected int getGroupType() {
        return GroupType.DirectChat;
    }

    @Override
    protected void selectUser(UserDB user) {
        if (!mIsAlreadySelectedUser) {
            mIsAlreadySelectedUser = true;
            super.selectUser(user);
            // Creates the chat right away with the picked user as the only member, without a name
            // or other options.
            GroupViewController.createGroup(getRealm(), GroupType.DirectChat, null, Collections.singletonList(user), null, false, new GroupViewController.CallbackWithErrorAndGroupIdCompat(this) {
                @Override
                protected void onCancelCreateGroupCompat() {
                    // On cancel the pick is undone and the flag cleared, so the user can choose
                    // someone again.
                    deleteLastSelected();
                    mIsAlreadySelectedUser = false;
                }
            });
        }
    }


}
