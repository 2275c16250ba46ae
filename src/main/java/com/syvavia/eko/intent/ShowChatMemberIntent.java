package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.Group.Users.GroupUsersActivity;

public class ShowChatMemberIntent extends EkoIntent {

    /**
     * Opens the member list of a group. With onlyDisplay the list can't be edited (no add, no
     * remove).
     */
    public ShowChatMemberIntent(Context packageContext, String groupId, boolean onlyDisplay) {
        super(packageContext, GroupUsersActivity.class);
        putExtra("com.syvavia.eko.GROUP_ID", groupId);
        putExtra(GroupUsersActivity.INTENT_EXTRA_ONLY_DISPLAY, onlyDisplay);
    }
}
