/*
 * Creates SyncWorker objects that mix runtime and injected arguments. The caller passes the
 * Context and WorkerParameters to each get() call, while the MediaRepository and the preferences
 * DataStore come from the stored providers. Because get takes arguments, this class does not
 * implement Factory. newInstance calls the constructor with all four values in the order context,
 * params, repository, dataStore.
 */
package com.jalnenor.sync.sync;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import androidx.work.WorkerParameters;

import com.jalnenor.sync.data.repository.MediaRepository;

import javax.inject.Provider;

public final class SyncWorker_Factory {
  private final Provider<MediaRepository> repositoryProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  public SyncWorker_Factory(Provider<MediaRepository> repositoryProvider,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  public SyncWorker get(Context appContext, WorkerParameters workerParams) {
    // Both providers are resolved again on every call, once for each worker created.
    return newInstance(appContext, workerParams, repositoryProvider.get(), dataStoreProvider.get());
  }

  public static SyncWorker_Factory create(Provider<MediaRepository> repositoryProvider,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new SyncWorker_Factory(repositoryProvider, dataStoreProvider);
  }

  public static SyncWorker newInstance(Context appContext, WorkerParameters workerParams,
      MediaRepository repository, DataStore<Preferences> dataStore) {
    return new SyncWorker(appContext, workerParams, repository, dataStore);
  }
}
