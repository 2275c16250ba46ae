/*
 * Intent that starts NewWorkspaceStep1Activity from the given context, with no extras set here.
 */
package com.syvavia.eko.intent;

import android.content.Context;

import com.syvavia.NewGroup.NewWorkspaceStep1Activity;

public class NewWorkspaceStep1Intent extends EkoIntent {

    public NewWorkspaceStep1Intent(Context packageContext) {
        super(packageContext, NewWorkspaceStep1Activity.class);
    }
}
