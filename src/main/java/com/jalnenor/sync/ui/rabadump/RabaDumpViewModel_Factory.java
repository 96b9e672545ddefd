/*
 * Supplies RabaDumpViewModel to Dagger from just the network API and the base URL holder. Both are
 * held as Providers and fetched afresh on every get(), then handed to newInstance.
 */
package com.jalnenor.sync.ui.rabadump;

import com.jalnenor.sync.data.api.JalneNorApi;
import com.jalnenor.sync.di.BaseUrlHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RabaDumpViewModel_Factory implements Factory<RabaDumpViewModel> {
  private final Provider<JalneNorApi> apiProvider;

  private final Provider<BaseUrlHolder> baseUrlHolderProvider;

  public RabaDumpViewModel_Factory(Provider<JalneNorApi> apiProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider) {
    this.apiProvider = apiProvider;
    this.baseUrlHolderProvider = baseUrlHolderProvider;
  }

  @Override
  public RabaDumpViewModel get() {
    // The API provider is read before the base URL holder on each call, following Java's
    // left-to-right evaluation.
    return newInstance(apiProvider.get(), baseUrlHolderProvider.get());
  }

  public static RabaDumpViewModel_Factory create(Provider<JalneNorApi> apiProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider) {
    return new RabaDumpViewModel_Factory(apiProvider, baseUrlHolderProvider);
  }

  /**
   * The static entry point builds the ViewModel straight from resolved values, bypassing the
   * stored providers.
   */
  public static RabaDumpViewModel newInstance(JalneNorApi api, BaseUrlHolder baseUrlHolder) {
    return new RabaDumpViewModel(api, baseUrlHolder);
  }
}
