package com.syvavia.EventBus;

import de.greenrobot.event.EventBus;

/**
 * Carries a Boolean to the registered JSONSocket: true asks it to drop its connection and connect
 * again (ConnectionChangedReceiver), false says it has just connected (notifyConnected).
 */
public class SocketConnectEventBus extends EventBus {
    private static SocketConnectEventBus _instance;

    public static synchronized SocketConnectEventBus getInstance() {
        if (_instance == null) {
            _instance = new SocketConnectEventBus();
        }
        return _instance;
    }

    public static void notifyConnected() {
        getInstance().post(Boolean.FALSE);
    }
}
