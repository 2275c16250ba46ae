// Stand-in for Realm 0.87's io.realm.RealmFieldType (Realm is not served): column types of the
// io.realm.internal tables the generated proxies build.
package io.realm;

public enum RealmFieldType {
    INTEGER,
    BOOLEAN,
    STRING,
    BINARY,
    DATE,
    FLOAT,
    DOUBLE,
    OBJECT,
    LIST
}
