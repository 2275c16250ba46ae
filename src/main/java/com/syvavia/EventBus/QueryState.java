package com.syvavia.EventBus;

/**
 * Where a collection's query to the server stands.
 */
public enum QueryState {
    NotQuerying,
    Querying,
    NoItems,
    NoMoreOldItems,
    Failed,
}
