// Stand-in for com.anotherdev.android.robospice (not served by any registry): RoboSpice.with(SpiceManager)
// .execute(request) runs the request on the served RoboSpice SpiceManager at once and hands its
// result or failure to the returned rx.Observable.
package com.anotherdev.android.robospice;

import com.anotherdev.android.robospice.request.Cacheable;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class RoboSpice {
    private final SpiceManager spiceManager;

    private RoboSpice(SpiceManager spiceManager) {
        this.spiceManager = spiceManager;
    }

    public static RoboSpice with(SpiceManager spiceManager) {
        return new RoboSpice(spiceManager);
    }

    /**
     * The request starts now, whether or not anyone subscribes. A Cacheable request runs under its
     * cache key, so SpiceManager.cancel(type, key) reaches it.
     */
    public <T> Observable<T> execute(SpiceRequest<T> request) {
        final AsyncSubject<T> subject = AsyncSubject.create();
        RequestListener<T> listener = new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                subject.onError(spiceException);
            }

            @Override
            public void onRequestSuccess(T result) {
                subject.onNext(result);
                subject.onCompleted();
            }
        };
        if (request instanceof Cacheable) {
            Cacheable cacheable = (Cacheable) request;
            CachedSpiceRequest<T> cached = new CachedSpiceRequest<T>(request, cacheable.getCacheKey(), cacheable.getCacheDurationInMillis());
            cached.setAcceptingDirtyCache(cacheable.isAcceptingDirtyCache());
            spiceManager.execute(cached, listener);
        } else {
            spiceManager.execute(request, listener);
        }
        return subject.asObservable();
    }
}
