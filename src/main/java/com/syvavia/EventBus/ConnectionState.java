package com.syvavia.EventBus;

/**
 * The stream's connection as AppManager reports it.
 */
public enum ConnectionState {
    Connected,
    Connecting,
    Disconnected,
}
