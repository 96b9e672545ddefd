/*
 * Builds MediaRepository objects for Dagger from four dependencies: the api, the SyncedMediaDao,
 * the BaseUrlHolder and an Android Context. The constructor or create stores the four providers.
 * Each get() resolves them in that fixed order and hands the values to newInstance, which calls
 * the constructor.
 */
package com.jalnenor.sync.data.repository;

import android.content.Context;

import com.jalnenor.sync.data.api.JalneNorApi;
import com.jalnenor.sync.data.db.SyncedMediaDao;
import com.jalnenor.sync.di.BaseUrlHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaRepository_Factory implements Factory<MediaRepository> {
  private final Provider<JalneNorApi> apiProvider;

  private final Provider<SyncedMediaDao> daoProvider;

  private final Provider<BaseUrlHolder> baseUrlHolderProvider;

  private final Provider<Context> contextProvider;

  public MediaRepository_Factory(Provider<JalneNorApi> apiProvider,
      Provider<SyncedMediaDao> daoProvider, Provider<BaseUrlHolder> baseUrlHolderProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.daoProvider = daoProvider;
    this.baseUrlHolderProvider = baseUrlHolderProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaRepository get() {
    // The providers are resolved on every call, so each new repository gets whatever the providers
    // supply at that moment. The argument order here must match the MediaRepository constructor
    // signature.
    return newInstance(apiProvider.get(), daoProvider.get(), baseUrlHolderProvider.get(), contextProvider.get());
  }

  public static MediaRepository_Factory create(Provider<JalneNorApi> apiProvider,
      Provider<SyncedMediaDao> daoProvider, Provider<BaseUrlHolder> baseUrlHolderProvider,
      Provider<Context> contextProvider) {
    return new MediaRepository_Factory(apiProvider, daoProvider, baseUrlHolderProvider, contextProvider);
  }

  public static MediaRepository newInstance(JalneNorApi api, SyncedMediaDao dao,
      BaseUrlHolder baseUrlHolder, Context context) {
    return new MediaRepository(api, dao, baseUrlHolder, context);
  }
}
