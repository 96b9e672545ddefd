/*
 * Supplies the SyncedMediaDao binding. get() takes the AppDatabase from its provider and hands it
 * to AppModule.INSTANCE.provideSyncedMediaDao, so the dao comes from that database.
 */
package com.jalnenor.sync.di;

import com.jalnenor.sync.data.db.AppDatabase;
import com.jalnenor.sync.data.db.SyncedMediaDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSyncedMediaDaoFactory implements Factory<SyncedMediaDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideSyncedMediaDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SyncedMediaDao get() {
    return provideSyncedMediaDao(dbProvider.get());
  }

  public static AppModule_ProvideSyncedMediaDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideSyncedMediaDaoFactory(dbProvider);
  }

  public static SyncedMediaDao provideSyncedMediaDao(AppDatabase db) {
    // If the module method returns null, the null check fails with NullPointerException at
    // injection time rather than when a repository first uses the dao.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSyncedMediaDao(db));
  }
}
