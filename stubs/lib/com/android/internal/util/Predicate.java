// Stand-in for the framework's hidden com.android.internal.util.Predicate, gone from recent Android
// (and from Robolectric's android-all): Fresco 0.8.1's memory caches filter their entries with it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
