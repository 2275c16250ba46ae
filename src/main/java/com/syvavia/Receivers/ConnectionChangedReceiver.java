package com.syvavia.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvavia.App.AppManager;
import com.syvavia.EventBus.SocketConnectEventBus;

/**
 * Registered while the app is in the foreground and signed in. When the device gets a network
 * connection again, the stream drops its old socket and connects anew.
 */
public class ConnectionChangedReceiver extends BroadcastReceiver {
    private static ConnectionChangedReceiver receiver;

    public ConnectionChangedReceiver() {

    }

    /**
     * Registering again while registered does nothing.
     */
    public static synchronized void register(Context context) {
        if (receiver == null) {
            receiver = new ConnectionChangedReceiver();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Unregistering while not registered does nothing.
     */
    public static synchronized void unregister(Context context) {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state at registration arrives as a sticky broadcast; only later changes count.
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            AppManager.getInstance().stream.registerSocketConnectEventBus();
            SocketConnectEventBus.getInstance().post(Boolean.TRUE);
        }
    }
}
