/*
 * Carries the workspace name, always set by the constructor, and an optional image id to
 * NewWorkspaceStep2Activity. The static getters read both back on the receiving side.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

import com.syvavia.NewGroup.NewWorkspaceStep2Activity;

public class NewWorkspaceStep2Intent extends EkoIntent {
    private static final String EXTRA_WORKSPACE_NAME = EXTRA + "workspace.name";
    private static final String EXTRA_WORKSPACE_IMAGE_ID = EXTRA + "workspace.image.id";

    public NewWorkspaceStep2Intent(Context packageContext, String workspaceName) {
        super(packageContext, NewWorkspaceStep2Activity.class);
        putExtra(EXTRA_WORKSPACE_NAME, workspaceName);
    }

    public NewWorkspaceStep2Intent withImageId(String imageId) {
        putExtra(EXTRA_WORKSPACE_IMAGE_ID, imageId);
        return this;
    }

    public static String getName(Intent intent) {
        return intent.getStringExtra(EXTRA_WORKSPACE_NAME);
    }

    /**
     * Returns null when withImageId was never called, as getStringExtra does for keys that are
     * absent.
     */
    public static String getImageId(Intent intent) {
        return intent.getStringExtra(EXTRA_WORKSPACE_IMAGE_ID);
    }
}
