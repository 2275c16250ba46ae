// Stand-in for Realm 0.87's io.realm.Sort (Realm is not served).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
