// Stand-in for the Android framework interface com.android.internal.util.Predicate, which Fresco
// 0.8.1's ImagePipelineFactory names and Robolectric's android-all 15 no longer holds.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
