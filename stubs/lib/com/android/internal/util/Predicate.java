// Stand-in for com.android.internal.util.Predicate, a hidden interface of older Android frameworks that
// Fresco 0.8.1 (fbcore, imagepipeline) is compiled against and calls (apply). Android 15's framework,
// which Robolectric runs (android-all 15), no longer has it, so Fresco.initialize ->
// ImagePipelineFactory.getImagePipeline failed with NoClassDefFoundError. Same interface as the framework's.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
