/*
 * Exposes the FolderViewModel key string as a Dagger Factory, served through one shared instance.
 */
package com.jalnenor.sync.ui.folders;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FolderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static FolderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if the module method returns null, so a null key fails here
    // and never enters the set.
    return Preconditions.checkNotNullFromProvides(FolderViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * INSTANCE is created only when create() first touches this holder, and JVM class initialization
   * runs that once.
   */
  private static final class InstanceHolder {
    private static final FolderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FolderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
