/*
 * Opens ArchivedThreadActivity, optionally with a group id added through withGroupId. getGroupId
 * reads it back and yields null when it was never set.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

import com.syvavia.Thread.ArchivedThreadActivity;

public class OpenArchivedThreadIntent extends EkoIntent {
    private static final String EXTRA_GROUP_ID = EXTRA + "group.id";

    public OpenArchivedThreadIntent(Context packageContext) {
        super(packageContext, ArchivedThreadActivity.class);
    }

    public OpenArchivedThreadIntent withGroupId(String groupId) {
        putExtra(EXTRA_GROUP_ID, groupId);
        return this;
    }

    public static String getGroupId(Intent intent) {
        return intent.getStringExtra(EXTRA_GROUP_ID);
    }
}
