/*
 * RoboSpice service whose executor holds exactly one thread, both at core size and at maximum, so
 * queued upload requests run one after another rather than in parallel. Cached results go through
 * a single Retrofit persister that serializes objects with Gson.
 */
package com.syvavia.uploader.service;

import android.app.Application;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * SpiceService that only perform one upload at a time.
 */
public class UploadService extends SpiceService {
    /**
     * Core and maximum are both one, so the pool never grows past one thread.
     */
    private static final int CORE_THREAD_COUNT = 1;
    private static final int MAX_THREAD_COUNT = 1;

    @Override
    public int getCoreThreadCount() {
        return CORE_THREAD_COUNT;
    }

    @Override
    public int getMaximumThreadCount() {
        return MAX_THREAD_COUNT;
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        Converter converter = new GsonConverter(new Gson());
        // The Gson converter given here is what the persister uses to write and read cached
        // objects.
        RetrofitObjectPersisterFactory retrofitObjectPersisterFactory = new RetrofitObjectPersisterFactory(application, converter);
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(retrofitObjectPersisterFactory);
        return cacheManager;
    }
}
