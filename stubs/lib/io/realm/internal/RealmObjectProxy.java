// Stand-in for Realm 0.87's io.realm.internal.RealmObjectProxy (Realm is not served): the marker
// the checked-in generated proxies implement, with the cache entry their detached copies use.
package io.realm.internal;

public interface RealmObjectProxy {
    class CacheData<E> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
