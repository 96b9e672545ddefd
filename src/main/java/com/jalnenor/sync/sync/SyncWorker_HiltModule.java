/*
 * Adds SyncWorker_AssistedFactory to the map of worker factories. The key string must equal
 * SyncWorker's fully qualified class name for lookup to succeed.
 */
package com.jalnenor.sync.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface SyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.jalnenor.sync.sync.SyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      SyncWorker_AssistedFactory factory);
}
