package com.syvavia.EventBus;

import de.greenrobot.event.EventBus;

/**
 * The server's soft hints from the connection data: an alert text to show, and a suggested
 * upgrade.
 */
public class StatusResponderEventBus extends EventBus {
    private static StatusResponderEventBus _instance;

    public static synchronized StatusResponderEventBus getInstance() {
        if (_instance == null) {
            _instance = new StatusResponderEventBus();
        }
        return _instance;
    }

    public void showAlert(String alert) {
        post(new AlertEvent(alert));
    }

    public void showUpgrade() {
        post(new UpgradeEvent());
    }

    public static class AlertEvent {
        public final String alert;

        public AlertEvent(String alert) {
            this.alert = alert;
        }
    }

    public static class UpgradeEvent {
    }
}
