// Stand-in for Realm 0.87's io.realm.Case (Realm is not served): string comparison mode of queries.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
