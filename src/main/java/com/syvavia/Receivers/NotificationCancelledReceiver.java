/*
 * Clears the threads tracked by NotificationReceiver when a broadcast with the notif_cancelled
 * action arrives; broadcasts with any other action are ignored.
 */
package com.syvavia.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationCancelledReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIF_CANCELLED = "notif_cancelled";

    public NotificationCancelledReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_NOTIF_CANCELLED)) {
            NotificationReceiver.clearThreads();
        }
    }
}
