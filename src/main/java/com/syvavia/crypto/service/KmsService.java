/*
 * Gives the KMS requests' service its own RoboSpice cache. The setup matches CryptoService: one
 * Retrofit object persister, whose results a default Gson converter serializes.
 */
package com.syvavia.crypto.service;

import android.app.Application;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * SpiceService that runs the KMS requests (KEK rotation). Eko starts its SpiceManager.
 */
public class KmsService extends SpiceService {
  /**
   * Each call builds a new Gson, converter and CacheManager. No object is shared with
   * CryptoService's cache manager.
   */
  @Override
  public CacheManager createCacheManager(Application application) throws CacheCreationException {
    Converter converter = new GsonConverter(new Gson());
    RetrofitObjectPersisterFactory retrofitObjectPersisterFactory = new RetrofitObjectPersisterFactory(application, converter);
    CacheManager cacheManager = new CacheManager();
    cacheManager.addPersister(retrofitObjectPersisterFactory);
    return cacheManager;
  }
}
