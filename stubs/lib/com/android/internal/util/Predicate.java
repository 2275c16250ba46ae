// Stand-in for the platform's hidden interface com.android.internal.util.Predicate (gone from
// SDK 26 on, so from Robolectric's android-all): Fresco 0.8.1's memory caches are built on it.
// On a device before SDK 26 the platform's own copy is loaded first.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
