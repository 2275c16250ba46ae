/*
 * Chat variant of the new-group screen. It hides the group data container, relabels the create
 * button, and creates a direct chat or a group chat depending on how many users are selected.
 */
package com.syvavia.NewGroup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syvavia.Models.GroupType;
import com.syvavia.eko.R;

public class NewGroupChatActivity extends NewGroupActivity {

    @Bind(R.id.groupDataContainer) View mGroupDataView;
    @Bind(R.id.createText) TextView mCreateTextView;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Binding must follow super.onCreate, since setContentView there creates these views.
        ButterKnife.bind(this);
        mGroupDataView.setVisibility(View.GONE);
        mCreateTextView.setText(R.string.create_chat);
    }

    @Override
    protected int getGroupType() {
        // Two or more selected users make a group chat, and exactly one makes a direct chat.
        return getSelectedUsers().size() > 1 ? GroupType.GroupChat : GroupType.DirectChat;
    }

    @Override
    protected String createGroupName() {
        // Returns null instead of the base class's name derived from the member list.
        return null;
    }

    @Override
    protected NewGroupPeopleAdapter.ReachabilityPermission getReachabilityPermission() {
        return NewGroupPeopleAdapter.ReachabilityPermission.Chat;
    }
}
