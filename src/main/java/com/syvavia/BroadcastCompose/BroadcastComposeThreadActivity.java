/*
 * A thread screen for broadcast threads: after the base setup it disables commendations in the
 * compose view and swaps in BroadcastComposeThreadViewController.
 */
package com.syvavia.BroadcastCompose;

import android.os.Bundle;

import com.syvavia.Thread.ThreadActivity;

public class BroadcastComposeThreadActivity extends ThreadActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        composeView.setCommendationEnable(false);
        threadViewController = new BroadcastComposeThreadViewController(threadId, realm);
       
    }
}
