/*
 * Exposes the RabaDumpViewModel key string as a Dagger Factory through a single shared instance.
 */
package com.jalnenor.sync.ui.rabadump;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RabaDumpViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static RabaDumpViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // A null return from the module method makes checkNotNullFromProvides throw, so no null key
    // can reach the set.
    return Preconditions.checkNotNullFromProvides(RabaDumpViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The nested holder delays building INSTANCE until create() first touches it. JVM class
   * initialization guarantees that happens once.
   */
  private static final class InstanceHolder {
    private static final RabaDumpViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RabaDumpViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
