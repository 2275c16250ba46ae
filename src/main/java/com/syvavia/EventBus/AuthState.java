package com.syvavia.EventBus;

/**
 * Whether a user is signed in. Default is the state before anything is known.
 */
public enum AuthState {
    AuthStateDefault,
    AuthStateNone,
    AuthStateAuthenticated,
}
