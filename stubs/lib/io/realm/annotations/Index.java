// Stand-in for Realm 0.87's io.realm.annotations.Index (Realm is not served): a search index marker;
// the in-memory store needs no index, it only reports the column as indexed.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
