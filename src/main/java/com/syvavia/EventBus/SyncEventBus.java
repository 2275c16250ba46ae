package com.syvavia.EventBus;

import de.greenrobot.event.EventBus;

/**
 * Posting a model Class (e.g. MessageDB.class) wakes ModelSendQueue to send the rows waiting to
 * sync.
 */
public class SyncEventBus extends EventBus {
    private static SyncEventBus _instance;

    public static synchronized SyncEventBus getInstance() {
        if (_instance == null) {
            _instance = new SyncEventBus();
        }
        return _instance;
    }
}
