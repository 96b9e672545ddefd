/*
 * Creates UploadViewModel instances from a MediaRepository, a FolderRepository and a Context.
 * create is the static entry that bundles the three providers into a factory. Each get call
 * resolves all three providers and passes the results through newInstance to the constructor.
 */
package com.jalnenor.sync.ui.upload;

import android.content.Context;

import com.jalnenor.sync.data.repository.FolderRepository;
import com.jalnenor.sync.data.repository.MediaRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UploadViewModel_Factory implements Factory<UploadViewModel> {
  private final Provider<MediaRepository> mediaRepositoryProvider;

  private final Provider<FolderRepository> folderRepositoryProvider;

  private final Provider<Context> contextProvider;

  public UploadViewModel_Factory(Provider<MediaRepository> mediaRepositoryProvider,
      Provider<FolderRepository> folderRepositoryProvider, Provider<Context> contextProvider) {
    this.mediaRepositoryProvider = mediaRepositoryProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public UploadViewModel get() {
    // Providers are read in constructor parameter order on each call. The factory caches nothing,
    // so each get returns a new view model built from whatever the providers yield at that moment.
    return newInstance(mediaRepositoryProvider.get(), folderRepositoryProvider.get(), contextProvider.get());
  }

  public static UploadViewModel_Factory create(
      Provider<MediaRepository> mediaRepositoryProvider,
      Provider<FolderRepository> folderRepositoryProvider, Provider<Context> contextProvider) {
    return new UploadViewModel_Factory(mediaRepositoryProvider, folderRepositoryProvider, contextProvider);
  }

  public static UploadViewModel newInstance(MediaRepository mediaRepository,
      FolderRepository folderRepository, Context context) {
    return new UploadViewModel(mediaRepository, folderRepository, context);
  }
}
