/*
 * Builds FolderRepository objects for Dagger. get() takes a JalneNorApi and a FolderDao from the
 * two stored providers at call time and passes them to the static newInstance, which calls the
 * constructor.
 */
package com.jalnenor.sync.data.repository;

import com.jalnenor.sync.data.api.JalneNorApi;
import com.jalnenor.sync.data.db.FolderDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FolderRepository_Factory implements Factory<FolderRepository> {
  private final Provider<JalneNorApi> apiProvider;

  private final Provider<FolderDao> daoProvider;

  public FolderRepository_Factory(Provider<JalneNorApi> apiProvider,
      Provider<FolderDao> daoProvider) {
    this.apiProvider = apiProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public FolderRepository get() {
    // Each call builds a new FolderRepository. Whether the api and dao are shared between
    // repositories depends only on what the providers return.
    return newInstance(apiProvider.get(), daoProvider.get());
  }

  public static FolderRepository_Factory create(Provider<JalneNorApi> apiProvider,
      Provider<FolderDao> daoProvider) {
    return new FolderRepository_Factory(apiProvider, daoProvider);
  }

  public static FolderRepository newInstance(JalneNorApi api, FolderDao dao) {
    return new FolderRepository(api, dao);
  }
}
