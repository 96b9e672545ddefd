/*
 * Assisted factory for SyncWorker that inherits its create method from WorkerAssistedFactory.
 */
package com.jalnenor.sync.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface SyncWorker_AssistedFactory extends WorkerAssistedFactory<SyncWorker> {
}
