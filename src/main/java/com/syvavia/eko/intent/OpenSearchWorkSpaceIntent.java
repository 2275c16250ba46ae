/*
 * Carries a workspace's group id to SearchWorkSpaceActivity. setGroupId writes the extra when the
 * intent is built, and getGroupId reads it back from the intent that was received.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

import com.syvavia.eko.Activities.SearchWorkSpaceActivity;

/**
 * Opens the search inside one workspace.
 */
public class OpenSearchWorkSpaceIntent extends EkoIntent {
    private static final String EXTRA_GROUP_ID = EXTRA + "group.id";

    public OpenSearchWorkSpaceIntent(Context packageContext) {
        super(packageContext, SearchWorkSpaceActivity.class);
    }

    public OpenSearchWorkSpaceIntent setGroupId(String groupId) {
        putExtra(EXTRA_GROUP_ID, groupId);
        return this;
    }

    /**
     * Null when setGroupId was never called on the intent.
     */
    public static String getGroupId(Intent intent) {
        return intent.getStringExtra(EXTRA_GROUP_ID);
    }
}
