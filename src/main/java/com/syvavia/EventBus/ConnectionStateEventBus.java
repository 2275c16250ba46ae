package com.syvavia.EventBus;

import de.greenrobot.event.EventBus;

/**
 * Posts each new ConnectionState that AppManager sets. Subscribers take it in
 * onEventMainThread(ConnectionState).
 */
public class ConnectionStateEventBus extends EventBus {
    private static ConnectionStateEventBus _instance;

    public static synchronized ConnectionStateEventBus getInstance() {
        if (_instance == null) {
            _instance = new ConnectionStateEventBus();
        }
        return _instance;
    }

    public void setState(ConnectionState state) {
        post(state);
    }
}
