/*
 * Builds FolderViewModel instances for Dagger. The factory stores one Provider per constructor
 * argument and reads nothing from them until get() runs. Each get() then fetches both values and
 * hands them to newInstance, which calls the constructor.
 */
package com.jalnenor.sync.ui.folders;

import com.jalnenor.sync.data.repository.FolderRepository;
import com.jalnenor.sync.data.repository.MediaRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FolderViewModel_Factory implements Factory<FolderViewModel> {
  private final Provider<FolderRepository> folderRepositoryProvider;

  private final Provider<MediaRepository> mediaRepositoryProvider;

  public FolderViewModel_Factory(Provider<FolderRepository> folderRepositoryProvider,
      Provider<MediaRepository> mediaRepositoryProvider) {
    this.folderRepositoryProvider = folderRepositoryProvider;
    this.mediaRepositoryProvider = mediaRepositoryProvider;
  }

  @Override
  public FolderViewModel get() {
    // Both providers are queried on every call, folder repository first by Java's left-to-right
    // argument order. Each ViewModel therefore receives whatever the providers' scopes return at
    // that moment.
    return newInstance(folderRepositoryProvider.get(), mediaRepositoryProvider.get());
  }

  public static FolderViewModel_Factory create(
      Provider<FolderRepository> folderRepositoryProvider,
      Provider<MediaRepository> mediaRepositoryProvider) {
    return new FolderViewModel_Factory(folderRepositoryProvider, mediaRepositoryProvider);
  }

  public static FolderViewModel newInstance(FolderRepository folderRepository,
      MediaRepository mediaRepository) {
    return new FolderViewModel(folderRepository, mediaRepository);
  }
}
