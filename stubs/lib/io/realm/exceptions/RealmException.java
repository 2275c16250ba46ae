// Stand-in for Realm 0.87's io.realm.exceptions.RealmException (Realm is not served): what the
// JSON import throws when a value does not fit its field.
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
