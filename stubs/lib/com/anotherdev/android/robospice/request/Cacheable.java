// Stand-in for com.anotherdev.android.robospice.request.Cacheable (not served by any registry): the
// cache settings RoboSpice.execute runs a request under.
package com.anotherdev.android.robospice.request;

public interface Cacheable {
    String getCacheKey();

    long getCacheDurationInMillis();

    boolean isAcceptingDirtyCache();
}
