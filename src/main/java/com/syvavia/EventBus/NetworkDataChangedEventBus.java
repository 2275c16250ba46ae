package com.syvavia.EventBus;

import de.greenrobot.event.EventBus;

/**
 * Posted when the network's data changes: notifyAppNavItemsChanged when its appNavigationItems
 * (the Home tabs) differ from the stored ones.
 */
public class NetworkDataChangedEventBus extends EventBus {
    private static NetworkDataChangedEventBus _instance;

    public static synchronized NetworkDataChangedEventBus getInstance() {
        if (_instance == null) {
            _instance = new NetworkDataChangedEventBus();
        }
        return _instance;
    }

    public void notifyAppNavItemsChanged() {
        post(new AppNavItemsChangedEvent());
    }

    public static class AppNavItemsChangedEvent {
    }
}
