/*
 * Intent that starts NewGroupChatActivity from the given context; it carries no extras.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.NewGroup.NewGroupChatActivity;

public class NewGroupChatIntent extends EkoIntent {

    public NewGroupChatIntent(Context packageContext) {
        super(packageContext, NewGroupChatActivity.class);
    }
}
