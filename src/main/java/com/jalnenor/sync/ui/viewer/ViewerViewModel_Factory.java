/*
 * Builds ViewerViewModel instances from four providers: a MediaRepository, a BaseUrlHolder, a
 * SavedStateHandle and a Context. get resolves each provider on every call and forwards the values
 * through newInstance to the constructor. create only bundles the providers into a new factory.
 */
package com.jalnenor.sync.ui.viewer;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.jalnenor.sync.data.repository.MediaRepository;
import com.jalnenor.sync.di.BaseUrlHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ViewerViewModel_Factory implements Factory<ViewerViewModel> {
  private final Provider<MediaRepository> repositoryProvider;

  private final Provider<BaseUrlHolder> baseUrlHolderProvider;

  /**
   * The SavedStateHandle arrives through a Provider like the other dependencies, so each get call
   * receives whatever handle that provider supplies at that moment.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Context> contextProvider;

  public ViewerViewModel_Factory(Provider<MediaRepository> repositoryProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.baseUrlHolderProvider = baseUrlHolderProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ViewerViewModel get() {
    // Arguments are resolved left to right, in the same order as the constructor parameters. A
    // provider that throws stops construction before any view model exists.
    return newInstance(repositoryProvider.get(), baseUrlHolderProvider.get(), savedStateHandleProvider.get(), contextProvider.get());
  }

  public static ViewerViewModel_Factory create(Provider<MediaRepository> repositoryProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider) {
    return new ViewerViewModel_Factory(repositoryProvider, baseUrlHolderProvider, savedStateHandleProvider, contextProvider);
  }

  /**
   * Parameters pass through unchanged in constructor order, so callers that already hold the
   * values can build the view model here without any providers.
   */
  public static ViewerViewModel newInstance(MediaRepository repository, BaseUrlHolder baseUrlHolder,
      SavedStateHandle savedStateHandle, Context context) {
    return new ViewerViewModel(repository, baseUrlHolder, savedStateHandle, context);
  }
}
