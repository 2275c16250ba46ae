/*
 * One bus per process, made by the first getInstance under the class lock; setState posts the
 * AuthState itself, so subscribers match on that type.
 */
package com.syvavia.EventBus;

import de.greenrobot.event.EventBus;

/**
 * Posts each new AuthState that AppManager sets.
 */
public class AuthStateEventBus extends EventBus {
    private static AuthStateEventBus _instance;

    public static synchronized AuthStateEventBus getInstance() {
        if (_instance == null) {
            _instance = new AuthStateEventBus();
        }
        return _instance;
    }

    public void setState(AuthState state) {
        post(state);
    }
}
