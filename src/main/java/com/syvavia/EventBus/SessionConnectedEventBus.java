package com.syvavia.EventBus;

import de.greenrobot.event.EventBus;

/**
 * Posted by AppManager each time the stream's connection data brings a signed-in session, so
 * queues and collections can (re)load from the server.
 */
public class SessionConnectedEventBus extends EventBus {
    private static SessionConnectedEventBus _instance;

    public static synchronized SessionConnectedEventBus getInstance() {
        if (_instance == null) {
            _instance = new SessionConnectedEventBus();
        }
        return _instance;
    }

    public void post() {
        post(new SessionConnectedEvent());
    }

    public static class SessionConnectedEvent {
    }
}
